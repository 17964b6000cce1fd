/*
 * Parses a GRP-category SMS into a GroupList. When the subcategory is MY or NOT, it broadcasts the
 * list as GROUPLIST_UPDATE with the newGroup extra, which the group manager's receiver consumes.
 * The constructor does the whole job.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.Intent;

public class Group_Message {

	private GroupList grouplist;	

	public Group_Message(SMS_Message message, Context context) {

		if (message.Category==SMS_Message.SMSCategory.GRP) {
			if (parseSMS(message)) {

				// Send GroupList to UI
				Intent i = new Intent();
				i.setAction("com.renraro.swanmobile.GROUPLIST_UPDATE");
				i.putExtra("newGroup", grouplist);
				context.sendBroadcast(i);
			}
		}
	}

	private boolean parseSMS(SMS_Message message) {
		grouplist = new GroupList();
		// The appended separator closes the last field. For example, "§GRP§MY§A§B" splits at
		// separators 4, 7, 9 and 11: the first field, GRP, is skipped, MY becomes the subcategory,
		// and A and B become groups.
		String messagebody = message.Messagebody + "\u00A7";
		boolean bResult = false;
		try {
			if (messagebody.substring(0, 1).equals("\u00A7")) {
				int intSep = 0;
				int intFrom = 0;
				int intUntil = messagebody.length();
				for (int intLoop = 1; intLoop < intUntil; intLoop++) {
					if (messagebody.substring((intLoop ), (intLoop ) + 1).equals("\u00A7")) {

						// We have a separator
						if (intSep == 0)
							// Save location of first separator
							intFrom = (intLoop);

						if (intSep == 1) {
							// Second separator - save the substring
							grouplist.SubCategory = messagebody.substring(intFrom + 1, intLoop);

							// Any other subcategory leaves the result false, so nothing is
							// broadcast, though group names are still collected.
							if (grouplist.SubCategory.equals("MY") || 
								grouplist.SubCategory.equals("NOT"))
								bResult = true;

							// Get the start of the next section
							intFrom = (intLoop);
						}

						if (intSep > 1) {
							GroupItem groupitem = new GroupItem();
							// Group name itself
							groupitem.GroupName = (messagebody.substring(intFrom + 1, intLoop));
							// list of group names
							grouplist.Groups.add(messagebody.substring(intFrom + 1, intLoop));
							// list of group names/members
							grouplist.GroupsMembers.add(groupitem);

							// Get the start of the next section
							intFrom = (intLoop);
						}
						intSep += 1;
					} // found separator
				} // loop over entire body
			}
		}
		catch(Exception e) {
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error parsing Group SMS Message: "+e.getMessage());
		}
		return bResult;
	}
}
