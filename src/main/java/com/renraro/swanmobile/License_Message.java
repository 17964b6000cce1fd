/*
 * Parses a LIC-category SMS. When the SMS confirms the license, it broadcasts a newLicense flag on
 * TIMER_CONTROL and shows a toast, all from the constructor.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class License_Message {

	private String LicenseBody;
	private String LicenseResponse;

	public License_Message(SMS_Message message, Context context) {

		if (message.Category==SMS_Message.SMSCategory.LIC) {
			if (parseSMS(message)) {
				Intent i = new Intent();
				i.setAction("com.renraro.swanmobile.TIMER_CONTROL");
				i.putExtra("newLicense", true);
				context.sendBroadcast(i);

				Toast.makeText(context, context.getString(R.string.settings_license), Toast.LENGTH_LONG).show();
			}
		}
	}

	private boolean parseSMS(SMS_Message message) {
		// The body must start with the separator and hold exactly two fields after the category.
		// For example, "§LIC§SwanMobilePda§OK" plus the appended separator has separators at 4, 18
		// and 21, which gives LicenseBody "SwanMobilePda", LicenseResponse "OK" and intSep 3.
		String messagebody = message.Messagebody + "\u00A7";
		int intSep = 0;
		int intFrom = 0;
		int intUntil = messagebody.length();
		boolean bResult = false;

		try {
			if (messagebody.substring(0, 1).equals("\u00A7")) {
				for (int intLoop = 1; intLoop < intUntil; intLoop++) {
					if (messagebody.substring((intLoop ), (intLoop ) + 1).equals("\u00A7")) {

						// We have a separator
						if (intSep == 0)
							// Save location of first separator
							intFrom = (intLoop);

						if (intSep == 1) {
							// Second separator - save the substring
							LicenseBody = (messagebody.substring(intFrom + 1, intLoop));

							// Get the start of the next section
							intFrom = (intLoop);
						}

						if (intSep == 2) {
							// Third separator - save the substring
							LicenseResponse = (messagebody.substring(intFrom + 1, intLoop));
						}
						intSep += 1;
					}
				}
			}
			// More or fewer fields leave intSep other than 3 and the result false, and any
			// exception also returns false.
			if (intSep == 3) {
				if ((LicenseBody.equals("SwanMobilePda")) && (LicenseResponse.equals("OK")))
					bResult = true;
			}
		} catch(Exception e) {
		}

		return bResult;
	}
}
