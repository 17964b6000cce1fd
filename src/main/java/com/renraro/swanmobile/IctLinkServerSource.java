/*
 * Requests a client sends toward the link server, one per action.
 */
package com.renraro.swanmobile;

import java.util.ArrayList;

public interface IctLinkServerSource {
	void onSetupNotification();
	void onAlarmResponseNotification(Alarm_Message alarmMessage);
	void onNfcDiscoveredNotification(String sTag);
	void onContactPersonNotification(int action, String id);
	void onRaiseAlarmNotification();
	void onArchivedAlarmNotification(int requestID, int page);
	/**
	 * Group_Manager passes (1, 1, true, null, null) for a refresh, and 0, 1 and true with two
	 * lists for add or delete refreshes.
	 */
	public void onGroupUpdateNotification(int command, int type, boolean show_dialog, ArrayList<GroupItem> list1, ArrayList<GroupItem> list2);
}
