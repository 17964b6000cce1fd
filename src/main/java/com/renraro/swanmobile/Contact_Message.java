/*
 * Parses a contact SMS and, when a name is found, broadcasts it as CONTACT_UPDATE with extra
 * newContact, which Contact_Manager's receiver turns into the stored contact person.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.Intent;

public class Contact_Message {

	private String ContactName;

	public Contact_Message(SMS_Message receivedSMS,Context ctx){
		if (receivedSMS.Category == SMS_Message.SMSCategory.CONTACT){
			if (parseSMS(receivedSMS))
			{
				Intent intent = new Intent();
				intent.setAction("com.renraro.swanmobile.CONTACT_UPDATE");
				intent.putExtra("newContact", ContactName);
				ctx.sendBroadcast(intent);
			}
		}
	}
	
	private boolean parseSMS(SMS_Message receivedSMS) {
		boolean returnValue = false;
		
		String procString = receivedSMS.Messagebody;
		// A closing delimiter is appended so the last field ends like the others. Parsing succeeds
		// only with exactly two delimiters after the leading one. Writing D for the delimiter,
		// body DaDBob becomes DaDBobD and yields Bob; an empty body yields nothing.
		procString += "\u00a7";
		
		try{
			int len = procString.length();
			int count = 0;
			int start = 0;
			int end = 0;
			if (procString.substring(0,1).equals("\u00a7")){
				for (int i=1; i < len; i++){
					String t = procString.substring(i,i+1);
					if (t.equals("\u00a7")){
						if (count == 0)
							start = i;
						// contact person name
						if (count == 1){
							end = i;
							String temp = procString.substring(start+1,end);
							ContactName = temp;
							start = end;
						}
						count++;
					}
				}
			}
			if (count==2)
				returnValue = true;
		}catch (Exception e){
		}
		return returnValue;
	}
}
