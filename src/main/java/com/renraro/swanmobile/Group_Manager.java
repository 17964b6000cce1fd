/*
 * Runs as a bound and started Android service that manages group-list requests. onStartCommand
 * decodes a command, and SendRequest then marks the request pending in shared preferences, starts
 * a timeout timer and shows a progress dialog; when the IP link is attached, it also asks the link
 * service for the lists. Replies come either from the link through onGroupUpdateResponse or from
 * group SMS parsing, and both arrive as GROUPLIST_UPDATE broadcasts. The inner receiver stores the
 * lists, counts down the pending counter and hides the dialog. A reference-counted partial wake
 * lock spans each request, and isIPConnected picks the timeouts and the UI behaviour.
 */
package com.renraro.swanmobile;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class Group_Manager extends Service implements IctLinkServerSink {
	
	public class groupManagerBinder extends Binder {
		/**
		 * Stores the caller as the link service; this must run before addGroupManagerEventListener
		 * or delGroupManagerEventListener, which call into that field.
		 */
		public Group_Manager getService(ctClientSwanMobileService parent) {
			ctLinkClientService = parent;
			return Group_Manager.this;
		}
	}

	private final groupManagerBinder binder = new groupManagerBinder();

	private int volume_org;
	private AudioManager audioManager;
	/**
	 * Keeps playnotification from starting a second sound while one plays; the player's completion
	 * listener clears it.
	 */
	private boolean isPlayingNotification;
	/**
	 * Set only through the binder's getService, so it is null until a client binds that way.
	 */
	private ctClientSwanMobileService ctLinkClientService;
	private IntentFilter intentFilter;
	private MediaPlayer pMediaPlayer;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private BroadcastReceiver timeout_receiver;
	/**
	 * Latest lists kept by the receiver, MY groups here and NOT groups below; both stay null until
	 * a reply arrives, so GET_MY and GET_NOT can broadcast a null extra.
	 */
	private GroupList my_groups;
	private GroupList not_groups;
	/**
	 * True while registered as a link sink; it selects a 15 or 240 timeout, decides whether the
	 * link is asked for lists and changes how the receiver closes the dialog.
	 */
	private boolean isIPConnected = false;
	/**
	 * Counts lists received in the current round; the IP-connected completion path closes the
	 * dialog only once this reaches 2, then resets it to 0.
	 */
	private int groupUpdateCount;

	private PowerManager powermanager;
	private PowerManager.WakeLock wakelock;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {

		// Used by IntentReceiver
		isIPConnected = false;

		isPlayingNotification = false;
		groupUpdateCount = 0;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		volume_org = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		powermanager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SwanMobile_GM");
		// Reference counted, so every acquire in SendRequest needs its own release before the CPU
		// lock drops.
		wakelock.setReferenceCounted(true);


		// Receive :
		// * Group timeout->stop pending
		// * Group update-> stop pending
		timeout_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Get possible timer
				Timer_Message message = (Timer_Message) intent.getParcelableExtra("stopTimer");
				// group carries a single list, from SMS parsing or the MY list of a link reply;
				// group1 is filled only by onGroupUpdateResponse and carries the NOT list.
				GroupList group = (GroupList) intent.getParcelableExtra("newGroup");
				GroupList group1 = (GroupList) intent.getParcelableExtra("newGroup1");

				// Get preferences
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
				editor = prefs.edit();

				// Get number of pending requests
				int pendingRequests = prefs.getInt("GROUP_PENDING_COUNT", 0);

				// Timeout occurred?
				boolean bClearPending = false;
				// A TIMER_CONTROL broadcast with the OnTimeout_Groups timer means the replies did
				// not all arrive; other timer identifiers are ignored here.
				if (message != null) {
					if (message.Identifier.equals("OnTimeout_Groups")) {
						bClearPending = true;
						// Forcing the count to 2 lets the IP-connected branch below close the
						// dialog even though no lists came in.
						if (groupUpdateCount != 2)
							groupUpdateCount = 2;
					}
				}

				// Timeout or new group received?
				if ((bClearPending == true) || group != null) {
					// Worked count for an SMS refresh: SendRequest stores 2, the MY SMS lowers it
					// from 2 to 1 below without finishing, and the NOT SMS lowers it from 1 to 0
					// and ends the round.
					if (group != null) {
						// My group
						if (group.SubCategory.equals("MY")) {
							groupUpdateCount++;
							my_groups = group;
						}
	
						// Joined group
						if (group.SubCategory.equals("NOT")) {
							groupUpdateCount++;
							not_groups = group;
						}
					}

					// Joined group delivered as the second list
					if (group1 != null) {
						// A link reply brings both lists at once, so group1 takes one count here
						// and the shared decrement below takes the second, 2 to 1 to 0, ending the
						// round in one broadcast.
						if (group1.SubCategory.equals("NOT")) {
							pendingRequests--;
							groupUpdateCount++;
							not_groups = group1;
						}
					}
	
					// Reset pending in case of a timeout
					if (bClearPending) pendingRequests = 0;
	
					// One less pending group request
					if ((--pendingRequests) <= 0) {
						// Clearing GROUP_PENDING lets startGroupManagerService accept commands
						// again.
						editor.putBoolean("GROUP_PENDING", false);
						// Update UI - GroupList dialog
						if (!isIPConnected) {
							Intent i = new Intent();
							i.setAction("com.renraro.swanmobile.GROUP_CONTROL");
							i.putExtra("GshowDialog", Group.DialogStatus.HIDE_GETGROUP);
							sendBroadcast(i);
						} else {
							// Over the IP link the dialog closes only after two lists or a
							// timeout, and a DISCONNECT update is also broadcast to the connection
							// control.
							if (groupUpdateCount >= 2) {
								groupUpdateCount = 0;
								Intent i1 = new Intent();
								i1.setAction("com.renraro.swanmobile.GROUP_CONTROL");
								i1.putExtra("GshowDialog", Group.DialogStatus.HIDE_GETGROUP);
								sendBroadcast(i1);
								Intent i2 = new Intent();
								i2.setAction("com.renraro.swanmobile.IP_CONNECT_CONTROL");
								i2.putExtra("connectionUpdate", SwanMobile.ConnectionState.DISCONNECT);
								sendBroadcast(i2);
							}
						}
						// Checked because releasing a wake lock that is not held throws.
						if (wakelock.isHeld()) {
							wakelock.release();
							if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager Wake Lock released");
						}
						// Sound the notification (from the receiver)
						if (group != null) {
							if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true))
								playnotification(R.raw.notify);
						}
					}
					// The count is clamped at zero before it is saved, because the timeout path
					// sets it to 0 and then decrements it to -1.
					editor.putInt("GROUP_PENDING_COUNT", (pendingRequests > 0) ? pendingRequests : 0);
					
					// Store group count
					if (my_groups != null) editor.putInt("MYGROUP_COUNT", my_groups.Groups.size());
					if (not_groups != null) editor.putInt("NOTGROUP_COUNT", not_groups.Groups.size());
					// All values are written in one commit; a broadcast with neither a timeout nor
					// a group skips the whole block and writes nothing.
					editor.commit();
				}
			}
		};

		intentFilter = new IntentFilter();
		intentFilter.addAction("com.renraro.swanmobile.TIMER_CONTROL");
		intentFilter.addAction("com.renraro.swanmobile.GROUPLIST_UPDATE");
		// From API 33 the export flag can be given, and RECEIVER_NOT_EXPORTED keeps broadcasts
		// from other apps out of this receiver.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
			this.registerReceiver(timeout_receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(timeout_receiver, intentFilter);

		if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager service created");
	}	

	@Override
	public void onDestroy() {
		if ( pMediaPlayer!=null ) {
			pMediaPlayer.release();
			pMediaPlayer = null;
		}
		if (wakelock.isHeld()) { 
			wakelock.release();
			if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager Wake Lock released");
		}
		// Pairs with the registration in onCreate; unregistering the same receiver twice throws.
		unregisterReceiver(timeout_receiver);
		isIPConnected = false;

		if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager service stopped");
		super.onDestroy();
	}

	private void startGroupManagerService(Intent intent) {

		Bundle extras;
		String user;
		Boolean bPending;
		Boolean bSetupPending;
		Boolean bLicPending;

		try {
			extras = intent.getExtras();
			if (extras != null) {
				// valueOf throws on a missing or unknown command name; the catch below logs it and
				// the intent is dropped.
				Group.COMMAND command = Group.COMMAND.valueOf(extras.getString("cmdGroups"));
				// ADD, ADD_REFRESH and DEL_REFRESH need listGroup, because SendRequest loops over
				// it; a null list throws there and is logged by the catch below.
				ArrayList<GroupItem> add_groups = extras.getParcelableArrayList("listGroup");
				ArrayList<GroupItem> del_groups = extras.getParcelableArrayList("listGroup1");

				if (command != null) {
					// Verify if a system setting exists and no groups are pending
					prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// An empty phone setting means no setup exists; that, or any pending flag,
					// makes the method return without acting, so even GET_MY and GET_NOT are
					// ignored while a request is pending.
					user = prefs.getString("settings_system_phone", "");
					bPending = prefs.getBoolean("GROUP_PENDING", false);
					bSetupPending = prefs.getBoolean("settings_setup_pending", false);
					bLicPending = prefs.getBoolean("settings_license_pending", false);

					// Verify
					// - setup exists
					// - no setup is pending
					// - no groups are pending
					// - no license is pending
					if (user.equals("") || bSetupPending || bPending || bLicPending)
						return;

					// Process request
					switch (command) {
					// GET_NOT and GET_MY only replay the cached lists to the UI and send no
					// request.
					case GET_NOT:
						// Show joined groups
						Intent j1 = new Intent();
						j1.setAction("com.renraro.swanmobile.GROUP_CONTROL");
						j1.putExtra("groups", not_groups);
						sendBroadcast(j1);
						break;
					case GET_MY:
						// Show my groups
						Intent j = new Intent();
						j.setAction("com.renraro.swanmobile.GROUP_CONTROL");
						j.putExtra("groups", my_groups);
						sendBroadcast(j);
						break;
					case ADD:
						SendRequest(user, add_groups, del_groups, Group.COMMAND.ADD);
						break;
					case DEL_REFRESH:
						SendRequest(user, add_groups, del_groups, Group.COMMAND.DEL_REFRESH);
						break;
					case ADD_REFRESH:
						SendRequest(user, add_groups, del_groups, Group.COMMAND.ADD_REFRESH);
						break;
					case REFRESH:
						// REFRESH ignores any lists carried by the intent.
						SendRequest(user, null, null, Group.COMMAND.REFRESH);
						break;
					default:
						break;
					}
				}
			} 
		} catch (Exception e) {
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting Group Manager service: "+e.getMessage());
		}
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed; a restart can
	 * deliver a null intent, whose getExtras call fails inside the try and is logged.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager service started/restarted");
		startGroupManagerService(intent);
		return START_STICKY;
	}

	// Register with the Service
	public void addGroupManagerEventListener(IctLinkServerSource listener) 
	{
		// The listener argument is not used; the service registers itself with the link service
		// stored by the binder, and later requests take the IP path.
		isIPConnected = true;
		ctLinkClientService.addctClientSwanMobileServerSinkListener((IctLinkServerSink) this);
	}

	// Unregister with the Service
	public void delGroupManagerEventListener(IctLinkServerSource listener)
	{
		isIPConnected = false;
		ctLinkClientService.delctClientSwanMobileServerSinkListener((IctLinkServerSink) this);
	}
	
	// Listeners from IctLinkServerSink
	@Override
	public void onGroupUpdateResponse(GroupList my_groups, GroupList not_groups) {
		// Forward the received group lists as a group list update
		Intent i = new Intent();
		// Turns the link reply into the same broadcast the SMS path sends, so one receiver handles
		// both; my_groups goes as newGroup and not_groups as newGroup1.
		i.setAction("com.renraro.swanmobile.GROUPLIST_UPDATE");
		i.putExtra("newGroup", my_groups);
		i.putExtra("newGroup1", not_groups);
		sendBroadcast(i);
	}

	/**
	 * The remaining sink callbacks are empty, because this service reacts only to group replies.
	 */
	@Override
	public void onAlarmRequestNotification(Alarm_Message message) {
	}

	@Override
	public void onAliveAckResponse(String user) {
	}

	@Override
	public void onArchivedAlarmResponse(String user, int page, int pageSize,
			Archived_Data[] adata) {
	}

	@Override
	public void onContactPersonResponse(String user, int requestID, String firstname) {
	}

	@Override
	public void onPhoneStatusRequest(String user) {
	}

	@Override
	public void onSetupResponse(String userid, int retries, String host, String port,
			String user, String password, String phone, String email,
			int pollinterval, int alarmfilterinterval,
			int options) {
	}

	
	// Start the timeout timer, mark the request as pending and notify the IP link if connected
	private void SendRequest(String system_phone, ArrayList<GroupItem> groups, ArrayList<GroupItem> delgroups, Group.COMMAND command) {

		// Collects the group names, each prefixed by the separator; groups A and B give "§A§B", so
		// ADD builds "§GRP§ADD§A§B§NO".
		String groupspluscommas = "";
		SMS_Message message;

		// Start timer on request
		Timer_Message start_message = new Timer_Message();
		// The receiver matches this identifier on timeout; the timer starts before any state
		// change, so every command gets a deadline, including ADD, which sets no pending flag.
		start_message.Identifier = "OnTimeout_Groups";
		start_message.Preference = "GROUP_PENDING";
		// The deadline is 15 with the IP link and 240 otherwise, in whatever unit Timer_Control
		// uses.
		if (isIPConnected)
			start_message.Timeout = 15;
		else
			start_message.Timeout = 240;

		Intent timer = new Intent(this, Timer_Control.class);
		timer.setAction("com.renraro.swanmobile.TIMER_CONTROL");
		timer.putExtra("startTimer", start_message);
		startService(timer);

		message = new SMS_Message();
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		switch (command) {
		// REFRESH asks for both lists, and the pending count of 2 matches the two replies the
		// receiver counts down.
		case REFRESH:
			message.Messagebody = "§GRP§MYNOT";

			// Add group as pending
			editor = prefs.edit();
			editor.putBoolean("GROUP_PENDING", true);
			// Two responses are expected (MY and NOT)
			editor.putInt("GROUP_PENDING_COUNT", 2);
			editor.commit();

			// Update UI - show groups dialog
			Intent i = new Intent();
			i.setAction("com.renraro.swanmobile.GROUP_CONTROL");
			i.putExtra("GshowDialog", Group.DialogStatus.SHOW_GETGROUP);
			sendBroadcast(i);

			if (isIPConnected) 
				ctLinkClientService.onGroupUpdateNotification(1, 1, true, null, null);
			break;
		// ADD only builds the body; it sets no pending flag, shows no dialog and does not call the
		// link.
		case ADD:
			for (int intLoop = 0; intLoop < groups.size(); intLoop++) {
				groupspluscommas += "§"+groups.get(intLoop).GroupName;
			}
			message.Messagebody = "§GRP§ADD"+groupspluscommas+"§NO";
			break;
		case ADD_REFRESH:
			for (int intLoop = 0; intLoop < groups.size(); intLoop++) {
				groupspluscommas += "§"+groups.get(intLoop).GroupName;
			}
			message.Messagebody = "§GRP§ADDMYNOT"+groupspluscommas+"§NO";

			// Add group as pending
			editor = prefs.edit();
			editor.putBoolean("GROUP_PENDING", true);
			// Two responses are expected (MY and NOT)
			editor.putInt("GROUP_PENDING_COUNT", 2);
			editor.commit();

			// Update UI - show groups dialog
			Intent j = new Intent();
			j.setAction("com.renraro.swanmobile.GROUP_CONTROL");
			j.putExtra("GshowDialog", Group.DialogStatus.SHOW_GETGROUP);
			sendBroadcast(j);

			if (isIPConnected) 
				ctLinkClientService.onGroupUpdateNotification(0, 1, true, groups, delgroups);
			break;
		// DEL_REFRESH passes the two lists to the link in the opposite order from ADD_REFRESH.
		case DEL_REFRESH:
			for (int intLoop = 0; intLoop < groups.size(); intLoop++) {
				groupspluscommas += "§"+groups.get(intLoop).GroupName;
			}
			message.Messagebody = "§GRP§DELMYNOT"+groupspluscommas+"§NO";

			// Add group as pending
			editor = prefs.edit();
			editor.putBoolean("GROUP_PENDING", true);
			// Two responses are expected (MY and NOT)
			editor.putInt("GROUP_PENDING_COUNT", 2);
			editor.commit();

			// Update UI - show groups dialog
			Intent x = new Intent();
			x.setAction("com.renraro.swanmobile.GROUP_CONTROL");
			x.putExtra("GshowDialog", Group.DialogStatus.SHOW_GETGROUP);
			sendBroadcast(x);

			if (isIPConnected) 
				ctLinkClientService.onGroupUpdateNotification(0, 1, true, delgroups, groups);
			break;
		default:
			break;
		}

		// Transport setting is read but not acted upon here
		if (!isIPConnected) {
			prefs.getString("settings_use_ip_sms","").equals("SMS");
		}

		// Keep the CPU running until the response or timeout arrives
		wakelock.acquire();
		if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager Wake Lock acquired");
	}


	private void playnotification(int notificationid)
	{
		try {
			// The music volume captured before the change is what the completion listener
			// restores.
			final int volume_org = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

			// While a notification plays, no new one starts; only the completion listener below is
			// set again on the current player.
			if (isPlayingNotification == false) {
				isPlayingNotification = true;

				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

				int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

				int pref_volume = prefs.getInt("PREF_VOLUME_SETTING", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
				// prefs is the field the receiver assigned before calling here. For example, a
				// maximum of 15 and a saved setting of 15 give 1.0, which is above 0.75, so the
				// volume becomes (int)(0.75*15) = 11; a setting of 9, or 0.6, is used as it is.
				float convertedPercentage = pref_volume / (float) maxVolume;
				int volume = pref_volume;

				// When max volume -> 75%.
				if (convertedPercentage > .75) {
					convertedPercentage = 0.75f;
					volume = (int) (convertedPercentage * (float) maxVolume);
				}

				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

				// Any earlier player is released first, so only one player holds audio resources.
				if ( pMediaPlayer!=null ) {
					pMediaPlayer.release();
					pMediaPlayer = null;
				}
				
				pMediaPlayer = MediaPlayer.create(this, notificationid);
				pMediaPlayer.setLooping(false);
				pMediaPlayer.start();
			}

			pMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Restore the original volume
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_org, 0);
					isPlayingNotification = false;

					if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Group_Manager Sound notification completed");
				}
			});
		} catch (Exception e) {
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting MediaPlayer: "+e.getMessage());
		}
	}
}
