/*
 * Callbacks a link client delivers for server responses and requests, one per message type.
 * Group_Manager implements this interface but acts only on onGroupUpdateResponse, which it
 * rebroadcasts.
 */
package com.renraro.swanmobile;

public interface IctLinkServerSink {
	void onSetupResponse(String userid, int retries, String host, String port, String user, String password, String phone, String email, int pollinterval, int alarmfilterinterval, int options);
	void onAliveAckResponse(String userid);
	void onAlarmRequestNotification(Alarm_Message alarmMessage);
	void onPhoneStatusRequest(String userid);
	void onContactPersonResponse(String userid, int requestID, String personName);
	void onArchivedAlarmResponse(String userid, int requestID, int maxpage, Archived_Data[] archivedMessage);
	/**
	 * Group_Manager broadcasts group1 as newGroup and group2 as newGroup1.
	 */
	void onGroupUpdateResponse(GroupList group1, GroupList group2);
}
