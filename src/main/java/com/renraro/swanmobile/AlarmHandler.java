/*
 * Runs an Android service that takes alarms from SMS messages (through onStartCommand) and from
 * the IP link (through onAlarmRequestNotification), fills them from the user's settings in
 * setAlarmDetails, and keeps them in an in-memory queue ordered by alarm type. A one-second
 * Handler tick counts down active alarms, chooses which alarm to show in the New_Alarm activity or
 * as a notification, and retires alarms that have timed out. User responses come back as
 * USER_ALARM_RESPONSE broadcasts, which update queue entries, archive retired entries into
 * AlarmDbService tables and report some outcomes over the link. The queue, the UI state fields and
 * the partial wake lock are shared by all of these paths.
 */
package com.renraro.swanmobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.renraro.swanmobile.Alarm_Message.AlarmStatus;
import com.renraro.swanmobile.Alarm_Message.AlarmTypes;

import java.util.ArrayList;

/**
 * Acts as a link sink only between addAlarmHandlerEventListener and delAlarmHandlerEventListener;
 * of the sink callbacks, only onAlarmRequestNotification does any work.
 */
public class AlarmHandler extends Service implements IctLinkServerSink
{
/**
 * Rebuilt on every SendMessage call, so it only ever holds the most recent visibility broadcast.
 */
private Intent alarm_info_intent;
private Intent sms_intent;
private SharedPreferences prefs;
	
/**
 * Upper bound on rows kept in each archive table; RemoveAlarmFromStack deletes an older row once a
 * table's count goes past it.
 */
private static final int ALARM_STACK_SIZE = 100;
/**
 * Alarm_ID of the alarm the UI was last given, or -1 when none; the response receiver resets it to
 * -1 on REJECTED, TIMEDOUT and FINISHED.
 */
private int AlarmOnUI_ID;
/**
 * Alarm queue kept in descending order of Alarm_Type ordinal by addAlarmToQueue, so index 0 holds
 * the highest-ordinal type and alarms of equal type stay in arrival order.
 */
private ArrayList<Alarm_Message> newalarm_array;
/**
 * Refreshed from the "system_alarm_simple_mode" preference each time an alarm arrives, so it
 * reflects the setting at the most recent arrival, not at the time of a later response.
 */
private boolean isSimpleAlarmMode;
/**
 * True only between addAlarmHandlerEventListener and delAlarmHandlerEventListener; every report
 * back over the link is gated on it.
 */
private boolean isIPConnected;
/**
 * Set by an OFFHOOK response and cleared by FINISHED; while it is set, the tick does not launch or
 * withdraw alarms on the UI.
 */
private boolean isCalling;
/**
 * True from SendNewAlarm until an OFF_UI or REMOTE_ACCEPTED response, and decides whether a
 * pending alarm is withdrawn into the open UI or launched anew.
 */
private boolean isUIActive;
/**
 * Tick counter used to space notification posts; it only advances while the queue is non-empty and
 * the notification branch of the tick is taken.
 */
private int timer1sec;
/**
 * Tracks whether notification id 2 has been posted, so the tick cancels it only once after it
 * stops being needed.
 */
private boolean notificationActive; 

/**
 * Created in onCreate without an explicit Looper, so rAlarmCheckTimer runs on the thread that
 * created the service.
 */
private Handler hAlarmChecker;

private PowerManager powermanager;
/**
 * Partial lock acquired once per accepted incoming alarm and released one count at a time by
 * responses, by the idle tick and by onDestroy.
 */
private PowerManager.WakeLock  wakelock;
/**
 * Screen-on lock that is only ever acquired with a 100 ms timeout, so it wakes the display briefly
 * and releases itself.
 */
private PowerManager.WakeLock  wakelock_screen_up;

private IntentFilter intentFilter;
private BroadcastReceiver userResponseReceiver; 

/**
 * Supplied through the binder's getService; addAlarmHandlerEventListener,
 * delAlarmHandlerEventListener and every link report dereference it, so a client has to bind and
 * call getService first.
 */
private ctClientSwanMobileService ctLinkClientService;
private SMS_Message sms_msg;
		
private final alarmHandlerBinder binder = new alarmHandlerBinder();
/**
 * Binder handed to bound clients; fetching the service through it also hands over the link client
 * service that this handler reports to.
 */
public class alarmHandlerBinder extends Binder
{
	public AlarmHandler getService(ctClientSwanMobileService clientService)
	{
		ctLinkClientService = clientService;
		return(AlarmHandler.this);
	}
}

@Override
public IBinder onBind( Intent arg0 ) 
{
	return(binder);
}
    	
@Override
public void onCreate()
{
	newalarm_array   = new ArrayList<Alarm_Message>();

	// The tick is first posted here one second after creation and then re-posts itself at the end
	// of each run.
	hAlarmChecker = new Handler();
    // Removing any earlier post before posting keeps a single one-second chain of ticks running
    // instead of two.
    hAlarmChecker.removeCallbacks(rAlarmCheckTimer);
	hAlarmChecker.postDelayed(rAlarmCheckTimer, 1000);
	    	
	// -1 marks that no alarm is on the UI; the rest of the state starts idle, disconnected and
	// with no notification.
	AlarmOnUI_ID=-1;
	isSimpleAlarmMode=false;
	isIPConnected=false;
	isCalling=false;
	isUIActive=false;
    timer1sec=0;
	
	notificationActive=false;
	
    powermanager      	  = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wakelock_screen_up    = powermanager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,"SwanMobile_AH");
	wakelock 			  = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SwanMobile_AH");
	// With reference counting, each acquire needs its own release, so an alarm that acquires twice
	// keeps the CPU lock until two releases have happened.
	wakelock.setReferenceCounted(true);
	
	//Start alarm database service
	Intent db_intent = null;
	db_intent = new Intent(AlarmHandler.this, AlarmDbService.class);
	db_intent.setAction("com.renraro.swanmobile.ALARMDB_CONTROL");
	
	// Starts the database service whose static AlarmDatabase adapter is used later by
	// onStartCommand and RemoveAlarmFromStack.
	startService(db_intent);
	
	// Handles user and UI responses: each broadcast carries an Alarm_Message in "Alarm_Response",
	// and its Status decides what happens to the queued entry with the same Alarm_ID; a broadcast
	// without that extra is ignored.
	userResponseReceiver = new BroadcastReceiver() 
	{         
	@Override
	public void onReceive(Context context, Intent intent)
	{
		int i=0;
		Alarm_Message alarm_info = intent.getParcelableExtra("Alarm_Response");
		if(alarm_info!=null)
		{
			// NEW_ALARM is a no-op here; every other status either changes the queued entry or
			// changes the UI state fields (AlarmOnUI_ID, isCalling, isUIActive).
			switch(alarm_info.Status)
			{
				case NEW_ALARM:
				break;
				
				case ACCEPTED:
					if(isSimpleAlarmMode)
					{
						// In simple mode only the status is copied; the timer keeps running, the
						// wake lock is not released and nothing is reported over the link.
						UpdateAlarmStatus(alarm_info);
						if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarmhandler received ACCEPTED response");
					}	
					else
					{
						// Stops the matching entry's timer, so the tick's timeout loop no longer
						// fires for it; the entry stays queued until a FINISHED response arrives.
						StopTimer(alarm_info);
						UpdateAlarmStatus(alarm_info);
	
						if(wakelock.isHeld()) { wakelock.release(); if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmHandler Wake Lock released after user accepted alarm"); }
	
						// Reports back only when Flags[7] is set, Flags[9] is clear and the link
						// listener is registered; setAlarmDetails sets Flags[9] for
						// REMOTE_ACKNOWLEDGE, ASSAULT, FIRE and HEART_ATTACK alarms.
						if((alarm_info.Flags[7])&&(alarm_info.Flags[9]==false)&&(isIPConnected))
						{ 
							ctLinkClientService.onAlarmResponseNotification(alarm_info);
						}
						if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarmhandler received ACCEPTED response");
					}
				break;

				// Same as ACCEPTED, except the timer is not stopped in non-simple mode.
				case AUTO_ACCEPTED:
					if(isSimpleAlarmMode)
					{
						UpdateAlarmStatus(alarm_info);
						if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarmhandler received AUTO ACCEPTED response");
					}
					else
					{
						UpdateAlarmStatus(alarm_info);

						if(wakelock.isHeld()) { wakelock.release(); if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmHandler Wake Lock released after auto accepted alarm"); }

						if((alarm_info.Flags[7])&&(alarm_info.Flags[9]==false)&&(isIPConnected))
						{ 
							ctLinkClientService.onAlarmResponseNotification(alarm_info);
						}
						if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarmhandler received ACCEPTED response");
					}
				break;							

				// Rejection retires the alarm at once: its status is copied, the entry is archived
				// into "cancelledtable" and removed, and the UI slot is freed.
				case REJECTED:
					StopTimer(alarm_info);
					UpdateAlarmStatus(alarm_info);

					RemoveAlarmFromStack(alarm_info);
					AlarmOnUI_ID=-1;
										
					// Unlike acceptance, this report does not depend on Flags[9].
					if((alarm_info.Flags[7])&&(isIPConnected))
					{ 
						ctLinkClientService.onAlarmResponseNotification(alarm_info);
					}	

					if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarmhandler received REJECTED response");
				break;
							
				// Only frees the UI slot; removing and archiving timed-out alarms is done by the
				// tick's timeout loop.
				case TIMEDOUT:
					AlarmOnUI_ID=-1;
					if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarmhandler received TIMEDOUT response");
				break;
							
				case FINISHED:
					// A PATIENT_CALL_ACK entry is archived as REMOTE_ACCEPTED into
					// "remoteacceptedtable"; any other type is archived under FINISHED into
					// "acceptedtable" by RemoveAlarmFromStack.
					if(alarm_info.Alarm_Type==AlarmTypes.PATIENT_CALL_ACK) { alarm_info.Status=AlarmStatus.REMOTE_ACCEPTED; }
														
					UpdateAlarmStatus(alarm_info);	
					RemoveAlarmFromStack(alarm_info);
					AlarmOnUI_ID=-1;
					isCalling=false;

					if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarmhandler received FINISHED response");
				break;							

				// Marks a call in progress, which holds back UI launches and withdrawals in the
				// tick until FINISHED.
				case OFFHOOK:
					isCalling=true;
				break;							

				// Marks the alarm UI as closed, so the next tick may launch it again for the first
				// active alarm.
				case OFF_UI:
					isUIActive=false;
					if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarmhandler received OFF_UI response");
				break;							
									
				// Sets Flags[10] on the first queued entry with the same Alarm_ID, which brings it
				// into the tick's countdown, display and timeout handling.
				case REMOTE_ACCEPTED:
					Alarm_Message itm = null;
					isUIActive=false;

					for(i=0; i<newalarm_array.size();i++)
					{
						itm = newalarm_array.get(i);

						if(itm.Alarm_ID==alarm_info.Alarm_ID) { itm.Flags[10]=true; break; }
					}
					if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarmhandler received REMOTE_ACCEPTED response");
				break;							
			}	
		}		
	}};

	intentFilter = new IntentFilter();
	intentFilter.addAction("com.renraro.swanmobile.USER_ALARM_RESPONSE");

	// From Android 13 (TIRAMISU), a receiver registered at runtime must declare whether it is
	// exported; RECEIVER_NOT_EXPORTED accepts only broadcasts from this app.
	if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
	{
		registerReceiver(userResponseReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
	}
	else
	{
		registerReceiver(userResponseReceiver, intentFilter);
	}

	if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmHandler service created");
}

@Override 
public void onDestroy()
{
    ((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE)).cancelAll();
	
	// Stops every queued alarm's timer before the queue is dropped, and cancels all of this app's
	// notifications, including id 2 posted by the tick.
	int i=0;

	for(i=0;i<newalarm_array.size();i++)
	{
		Alarm_Message alarm_item = newalarm_array.get(i);
		alarm_item.StopTimer();
	}
	newalarm_array.clear(); newalarm_array=null;

	// Removing the pending post before clearing the reference stops the one-second chain; the
	// field is not used again after this point.
	hAlarmChecker.removeCallbacks(rAlarmCheckTimer); rAlarmCheckTimer=null;
	
	//Unregister & release resources
	unregisterReceiver(userResponseReceiver);
	// Releases one count only; with reference counting, a lock acquired several times may still be
	// held afterwards.
	if(wakelock.isHeld()) { wakelock.release(); if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmHandler Wake Lock released"); }
	
	isIPConnected=false;

	if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmHandler service stopped");
	super.onDestroy();
}

/**
 * Handles two optional extras that may arrive together: "SMS_NewAlarm" starts a new alarm from an
 * SMS, and "AlarmToUpdate" rewrites Flags[2] of an archived alarm row. Any exception, including a
 * NullPointerException on a null intent, is logged and the service keeps running.
 */
@Override
public int onStartCommand( Intent intent, int flags, int startId ) 
{
	Bundle intentbundle;
	SMS_Message sms_msg;
	Alarm_Message alarm_update;
	AlarmDbAdapter adapter=null;

	try
	{
		if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmHandler service started/restarted");
				
		// With START_STICKY, Android can restart the service with a null intent; the getExtras
		// call then throws and ends up in the catch block.
		intentbundle = intent.getExtras();

		if(intentbundle != null) 
		{
			sms_msg	= intentbundle.getParcelable("SMS_NewAlarm");
			alarm_update	= intentbundle.getParcelable("AlarmToUpdate");

			// Only messages of category ALARM are handled; any other SMS category is ignored.
			if(sms_msg!=null)
			{
				if(sms_msg.Category==SMS_Message.SMSCategory.ALARM)
				{
					Alarm_Message alarm_msg = new Alarm_Message();

					prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	

					String system_phone 	 = prefs.getString("settings_system_phone", "");

					alarm_msg.Flags[7]		 = false;
					// Get user alarm mode configuration settings
					alarm_msg.Simple_Alarm_Mode_Timeout	 = prefs.getInt("system_alarm_simple_mode_timeout", 600);
					// Simple mode is copied both to the service field and to the message before
					// parsing, so parseMessage sees it.
					if(prefs.getBoolean("system_alarm_simple_mode", false)==true)
					{
						isSimpleAlarmMode = true;
						alarm_msg.Simple_Alarm_Mode[0]=true;
					}
					else
					{
						isSimpleAlarmMode = false;
						alarm_msg.Simple_Alarm_Mode[0]=false;
					}
					// Parsing fills the message fields from the SMS, including the Flags[3] value
					// checked just below.
					alarm_msg.parseMessage(sms_msg);
					
					// An SMS alarm is accepted only when Flags[3] is set after parsing, a system
					// phone number is configured, the access PIN has been granted and setup is not
					// pending; otherwise the alarm is dropped.
					if((alarm_msg.Flags[3])&&(system_phone.equals("")==false)&&(prefs.getBoolean("access_pin_granted",false)==true)&&(prefs.getBoolean("settings_setup_pending",false)==false))
					{
						// This acquire is separate from the one made inside setAlarmDetails for a
						// matching type, so an accepted SMS alarm adds two counts to the
						// reference-counted lock.
						wakelock.acquire();	
						if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmHandler Wake Lock acquired");
					
						if(prefs.getBoolean("PREF_NAVIGATION_CHK_BOX",false)) { alarm_msg.Flags[0]=true; } else { alarm_msg.Flags[0]=false; }
						alarm_msg.CancelCode	 = prefs.getString("settings_ccode", "0#");
						alarm_msg.ExtendCode	 = prefs.getString("settings_pcode", "5#");
						// In simple mode the sound lasts for the simple-mode timeout, by default
						// 600; otherwise "settings_sounddur" is used, by default 20.
						if(isSimpleAlarmMode)
						{
							alarm_msg.SoundTime	 = alarm_msg.Simple_Alarm_Mode_Timeout;
						}
						else
						{
							alarm_msg.SoundTime	 = prefs.getInt("settings_sounddur", 20);
						}
						if(prefs.getBoolean("PREF_SOUND_CHK_BOX",true)) { alarm_msg.Flags[1]=true; } else { alarm_msg.Flags[1]=false; }
						if(prefs.getBoolean("PREF_VIBRATE_CHK_BOX",false)) { alarm_msg.Vibrate	 = prefs.getInt("settings_vibrate", 4); } else { alarm_msg.Vibrate	 = 0; }

						// setAlarmDetails re-checks the same gate, sets the type-specific fields
						// and queues the alarm.
						setAlarmDetails(alarm_msg);
					}
				}
			}
			
			// Looks up the archived row by Db_Key in the table that matches the update's Status
			// and writes back only Flags[2].
			if(alarm_update!=null)
			{
				Alarm_Message alarm_info = new Alarm_Message();
				String dbtable = "";

				// Relies on the static adapter that AlarmDbService sets up, which onCreate starts.
				adapter = AlarmDbService.AlarmDatabase;
				adapter.open();

				// Only REJECTED, TIMEDOUT and FINISHED map to the "cancelledtable",
				// "timedouttable" and "acceptedtable" names; all other statuses leave dbtable
				// unchanged.
				switch(alarm_update.Status)
				{
					case ACCEPTED:
					case NEW_ALARM:
					break;

					case REJECTED:
						dbtable = "cancelledtable";
					break;

					case TIMEDOUT:
						dbtable = "timedouttable";
					break;

					case FINISHED:
						dbtable = "acceptedtable";
					break;					
										
					default:
					break;
				}

				alarm_info=adapter.fetchAlarm_Message(alarm_update.Db_Key, dbtable);
	
				// The fetched record keeps all of its stored fields; only Flags[2] is taken from
				// the incoming update before the row is rewritten.
				alarm_info.Flags[2] = alarm_update.Flags[2];
				adapter.updateAlarm_Message(alarm_update.Db_Key, alarm_info, dbtable);
				if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Updated:  Alarm no: " + Long.toString(alarm_update.Db_Key) +  " in " + dbtable);
						
				adapter.close();	
			}
		}	
	}
	catch(Exception e)
	{
		LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting Alarm Handler service: " + e.getMessage());
	}
	
	// START_STICKY asks Android to recreate the service after it is killed, which also restarts
	// the one-second tick from onCreate.
	return Service.START_STICKY;
}

/**
 * Registers this service as a link sink and enables link reports; ctLinkClientService must already
 * have been set through the binder.
 */
public void addAlarmHandlerEventListener()
{
	ctLinkClientService.addctClientSwanMobileServerSinkListener(this);	
	isIPConnected=true;
}

/**
 * Unregisters from the link; responses and timeouts after this are no longer reported because
 * isIPConnected is false.
 */
public void delAlarmHandlerEventListener()
{
	ctLinkClientService.delctClientSwanMobileServerSinkListener(this);	
	isIPConnected=false;
}

@Override
public void onAliveAckResponse(String text)
{
	// NOT USED
}

/**
 * Entry point for alarms arriving over the IP link: applies the same simple-mode setup as the SMS
 * path, parses the message without an SMS argument and hands it to setAlarmDetails, which checks
 * the acceptance gate.
 */
@Override
public void onAlarmRequestNotification(Alarm_Message message)
{
	prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	message.Simple_Alarm_Mode_Timeout	= prefs.getInt("system_alarm_simple_mode_timeout", 600);
	if(prefs.getBoolean("system_alarm_simple_mode", false)==true)
	{
		isSimpleAlarmMode = true;
		message.Simple_Alarm_Mode[0]=true;
	}
	else
	{
		isSimpleAlarmMode = false;
		message.Simple_Alarm_Mode[0]=false;
	}
	
	message.parseMessage();
	setAlarmDetails(message);
}

@Override
public void onArchivedAlarmResponse(String location, int number, int totalalarms, Archived_Data[] alarmdata_array) 
{
	// NOT USED
}

public void onContactPersonResponse(String location, int number, String category)
{
	// NOT USED
}

@Override
public void onGroupUpdateResponse(GroupList current_base_groups, GroupList group_items)
{
	// NOT USED
}

@Override
public void onPhoneStatusRequest(String phone)
{
	// NOT USED
}

@Override
public void onSetupResponse(String event, int update_id, String swanID, String clientgroup, String location, String system_type, String hw_version, String sw_version, int sleep_led_dim, int sleep_led_time, int location_update_time)
{
	// NOT USED
}

/**
 * Stops the timer of the first queued entry that matches both Alarm_ID and Alarm_Type; the search
 * runs in queue order, and if nothing matches, nothing happens.
 */
private void StopTimer(Alarm_Message ref_alarm)
{
	int i=0;
	Alarm_Message alarm_item=null;
	
	for(i=0; i<newalarm_array.size(); i++)
	{
		alarm_item = newalarm_array.get(i);

		if((alarm_item.Alarm_ID==ref_alarm.Alarm_ID)&&(alarm_item.Alarm_Type==ref_alarm.Alarm_Type)) { alarm_item.StopTimer(); break; }
	}
}

/**
 * Inserts an alarm into the queue by type ordinal, after first handling REMOTE_ACKNOWLEDGE
 * messages, which retire the matching pending alarm. Reads prefs without loading it, so it relies
 * on setAlarmDetails, its only caller, having loaded the preferences just before.
 */
private void addAlarmToQueue(Alarm_Message newalarm)
{	
	boolean send_alarm=true;
	Alarm_Message alarm_item = null;
	
    int index=0;

	// Flags[8] marks an alarm that the tick must bring to the UI; it is cleared here and set again
	// only when the alarm lands at the head of the queue while active.
	newalarm.Flags[8]=false;

	// Check if alarm is remote acknowledged
	if(newalarm.Alarm_Type==AlarmTypes.REMOTE_ACKNOWLEDGE)
	{
		if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm is remote acknowledged");
		// A remote acknowledgement is not queued by default; it is queued only when the alarm it
		// acknowledges is currently shown on the UI.
		send_alarm=false;
		
		// Check if remote acknowledged alarm is pending in alarm stack
		for(index=0; index<newalarm_array.size(); index++)
		{
			alarm_item=newalarm_array.get(index);
			
			// Only the first queued entry with the same Alarm_ID is examined, and only if it is
			// still NEW_ALARM; otherwise the acknowledgement is discarded.
			if(newalarm.Alarm_ID==alarm_item.Alarm_ID)
			{
				if(alarm_item.Status==AlarmStatus.NEW_ALARM)
				{
					if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Remove alarm from UI and/or alarm stack due to remote acknowledgement");
	
					// Flags[6] is set by the tick when it sends the alarm to the UI, so this
					// branch handles an acknowledged alarm that is being shown.
					if(alarm_item.Flags[6])
					{
						// Prime alarm still on UI
						hAlarmChecker.removeCallbacks(rAlarmCheckTimer);
						// Restarting the tick chain delays the next tick by a full second after
						// the acknowledged alarm is removed.
						hAlarmChecker.postDelayed(rAlarmCheckTimer, 1000);

						StopTimer(alarm_item);

						alarm_item.Status=AlarmStatus.REMOTE_ACCEPTED; 
						UpdateAlarmStatus(alarm_item); 
						RemoveAlarmFromStack(alarm_item);
						// Queued under the PATIENT_CALL_ACK type, so it is later removed when a
						// new head alarm arrives or archived as REMOTE_ACCEPTED on FINISHED.
						newalarm.Alarm_Type=AlarmTypes.PATIENT_CALL_ACK;

						if(prefs.getBoolean("PREF_SOUND_CHK_BOX",true)==true)
						{
							SendMessage(AlarmVisibility.REMOTE_ACK_WITHSOUND);	
						}
						else
						{
							SendMessage(AlarmVisibility.REMOTE_ACK);
						}
						// Lets the rewritten acknowledgement fall through to normal insertion
						// below.
						send_alarm=true;
					}
					else
					{ 
						// Prime alarm already pending in alarm stack
						StopTimer(alarm_item);

						alarm_item.Status=AlarmStatus.REMOTE_ACCEPTED; 
						UpdateAlarmStatus(alarm_item); 
						RemoveAlarmFromStack(alarm_item);
					}	
				}
				break;
			}
		}
	}
	
	// An empty queue takes the else branch and the alarm is simply appended.
	if(send_alarm==true)
	{
		//Handle newly added alarm on alarm stack
		if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Handle newly added alarm on alarm stack (1)");
		if(newalarm_array.size()>0) 
		{
			// Walks from the tail toward the head and inserts after the last entry whose ordinal
			// is at least the new alarm's. Example: ordinals [5,3,3] with a new 4 fail at indexes
			// 2 and 1, then pass at index 0, giving [5,4,3,3]; a new 3 passes at index 2, giving
			// [5,3,3,3].
			for(index=newalarm_array.size()-1;index>=0;index--)
			{
				if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Handle newly added alarm on alarm stack (2)");

				alarm_item=newalarm_array.get(index);
				
				if(newalarm.Alarm_Type.ordinal()<=alarm_item.Alarm_Type.ordinal())
				{	
					if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Handle newly added alarm on alarm stack (3)");
					
					// Inserting at index+1 behind entries of equal type keeps them in arrival
					// order, so an alarm placed here is never the head.
					newalarm_array.add(index+1,newalarm);
			
					// An active alarm placed behind another while one is on the UI triggers a
					// pending indicator, with sound unless "PREF_SOUND_CHK_BOX" is false.
					if(newalarm.Flags[10])
					{
						if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Handle newly added alarm on alarm stack (4)");
						
						if(AlarmOnUI_ID!=-1)
						{
							if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Handle newly added alarm on alarm stack (5)");
							
							// Alarm is pending on bottom of alarm stack.
							if(prefs.getBoolean("PREF_SOUND_CHK_BOX",true)==true)
							{
								SendMessage(AlarmVisibility.SHOW_PENDING_WITHSOUND);	
							}
							else
							{
								SendMessage(AlarmVisibility.SHOW_PENDING);
							}
						}
					}
					break;
				}
				else
				{
					if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Handle newly added alarm on alarm stack (6)");
					
					// Reaching index 0 without a match means the new alarm's ordinal is above
					// every queued one, so it becomes the new head.
					if(index==0)
					{
						if((newalarm.Flags[10]))
						{
							if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Handle newly added alarm on alarm stack (7)");
							
							// Alarm need to be send to alarm UI
							newalarm.Flags[8]=true;
							// With Flags[8] set, the tick either withdraws the current UI alarm in
							// its favour or launches the UI for it.
							newalarm_array.add(0,newalarm);
							
							// During a call the tick holds back the UI change, so only a pending
							// indicator is broadcast now.
							if(isCalling)
							{
								if(prefs.getBoolean("PREF_SOUND_CHK_BOX",true)==true)
								{
									SendMessage(AlarmVisibility.SHOW_PENDING_WITHSOUND);	
								}
								else
								{
									SendMessage(AlarmVisibility.SHOW_PENDING);	
								}
								if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Handle newly added alarm on alarm stack (8)");
							}
							
							// Check for patient care alarm
						    for(int check_index=0; check_index<newalarm_array.size(); check_index++)
							{
								if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Handle newly added alarm on alarm stack (9)");
								
								// A new active head alarm retires at most one PATIENT_CALL_ACK
								// entry, the first one found, archiving it as REMOTE_ACCEPTED.
								alarm_item=newalarm_array.get(check_index);
								
								// Check if alarm is "patient care" or "remote acknowledged"
								if(alarm_item.Alarm_Type==AlarmTypes.PATIENT_CALL_ACK) 
								{
									alarm_item.Status=AlarmStatus.REMOTE_ACCEPTED; 
									UpdateAlarmStatus(alarm_item); 
									RemoveAlarmFromStack(alarm_item);
									if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Handle newly added alarm on alarm stack (10)");
							        break;
								}
							}
						}
						else
						{
							if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Handle newly added alarm on alarm stack (11)");
							
							newalarm_array.add(0,newalarm);
						}
					}
				}	
			}
		}
		else
		{
			// No alarms in list; Add at top
			newalarm_array.add(newalarm);	
			if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Handle newly added alarm on alarm stack (12)");
		}
	}	
}

/**
 * Accepts an alarm only when Flags[3] is set and a system phone number is configured. Each type
 * branch then also requires a granted PIN and no pending setup, wakes the device, sets Flags[9]
 * and Flags[10] per type, copies the navigation, code, sound and vibration settings and queues the
 * alarm. At most one branch runs, because each tests a single type and addAlarmToQueue only
 * rewrites a type to PATIENT_CALL_ACK, which no branch tests; a type with no branch is never
 * queued.
 */
private void setAlarmDetails(Alarm_Message newalarm)
{
	prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	String system_phone 	 = prefs.getString("settings_system_phone", "");

	if(newalarm.Flags[3]&&(system_phone.equals("")==false))   
	{
        // Every alarm that passes the outer gate is marked NEW_ALARM, even when no type branch
        // later queues it.
        newalarm.Status=AlarmStatus.NEW_ALARM;
		
		//******************************************************************************
		//Handling of "prime" or "standard" alarm
		//******************************************************************************
		
		// Manage prime alarm
		if((newalarm.Alarm_Type==AlarmTypes.DEFAULT)&&(prefs.getBoolean("access_pin_granted",false)==true)&&(prefs.getBoolean("settings_setup_pending",false)==false))
		{
			// The partial lock keeps the CPU running while the alarm is pending; the screen lock
			// with ACQUIRE_CAUSES_WAKEUP turns the display on and times out after 100 ms.
			wakelock.acquire();	
			wakelock_screen_up.acquire(100);
			if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmHandler Wake Lock acquired (1)");
			
			// DEFAULT alarms are queued with Flags[10] clear, so the tick neither counts them down
			// nor shows them until a REMOTE_ACCEPTED response sets Flags[10].
			newalarm.Flags[9]=false;
			newalarm.Flags[10]=false;
			if(prefs.getBoolean("PREF_NAVIGATION_CHK_BOX",false)) { newalarm.Flags[0]=true; } else { newalarm.Flags[0]=false; }
			newalarm.CancelCode=prefs.getString("settings_ccode", "0#");
			newalarm.ExtendCode=prefs.getString("settings_pcode", "5#");
			if(isSimpleAlarmMode)
			{
				newalarm.SoundTime  = newalarm.Simple_Alarm_Mode_Timeout;
			}
			else
			{
				// Flags[9] was cleared just above, so for DEFAULT alarms in non-simple mode the
				// sound time always comes from "settings_sounddur" (default 20).
				if(newalarm.Flags[9])
				{
					newalarm.SoundTime  = newalarm.AlarmTime;
				}
				else
				{
					newalarm.SoundTime  = prefs.getInt("settings_sounddur", 20);
				}
			}
			if(prefs.getBoolean("PREF_SOUND_CHK_BOX",true)) { newalarm.Flags[1]=true; } else { newalarm.Flags[1]=false; }
			if(prefs.getBoolean("PREF_VIBRATE_CHK_BOX",false)) { newalarm.Vibrate=prefs.getInt("settings_vibrate", 4); } else { newalarm.Vibrate=0; }
			
			addAlarmToQueue(newalarm);
		}

		// Manage remote acknowledged alarm
		if((newalarm.Alarm_Type==AlarmTypes.REMOTE_ACKNOWLEDGE)&&(prefs.getBoolean("access_pin_granted",false)==true)&&(prefs.getBoolean("settings_setup_pending",false)==false))
		{
			wakelock.acquire();	
			wakelock_screen_up.acquire(100);
			if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmHandler Wake Lock acquired (3)");

			// A remote acknowledgement sets Flags[9], so in non-simple mode its sound time is
			// taken from its own AlarmTime.
			newalarm.Flags[9]=true;
			newalarm.Flags[10]=false;
			if(prefs.getBoolean("PREF_NAVIGATION_CHK_BOX",false)) { newalarm.Flags[0]=true; } else { newalarm.Flags[0]=false; }
			newalarm.CancelCode=prefs.getString("settings_ccode", "0#");
			newalarm.ExtendCode=prefs.getString("settings_pcode", "5#");
			if(isSimpleAlarmMode)
			{
				newalarm.SoundTime  = newalarm.Simple_Alarm_Mode_Timeout;
			}
			else
			{
				if(newalarm.Flags[9])
				{
					newalarm.SoundTime  = newalarm.AlarmTime;
				}
				else
				{
					newalarm.SoundTime  = prefs.getInt("settings_sounddur", 20);
				}
			}
			if(prefs.getBoolean("PREF_SOUND_CHK_BOX",true)) { newalarm.Flags[1]=true; } else { newalarm.Flags[1]=false; }
			if(prefs.getBoolean("PREF_VIBRATE_CHK_BOX",false)) { newalarm.Vibrate=prefs.getInt("settings_vibrate", 4); } else { newalarm.Vibrate=0; }
			
			// addAlarmToQueue decides whether the acknowledgement is queued or only retires the
			// acknowledged alarm.
			addAlarmToQueue(newalarm);
		}

		//******************************************************************************
		//Management of secondary alarm types
		//******************************************************************************		
		
		if((newalarm.Alarm_Type==AlarmTypes.INFO_TECH)&&(prefs.getBoolean("access_pin_granted",false)==true)&&(prefs.getBoolean("settings_setup_pending",false)==false))
		{
			wakelock.acquire();	
			wakelock_screen_up.acquire(100);
			if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmHandler Wake Lock acquired (2)");

			// INFO_TECH and the types handled after it up to EMERGENCY (BATTERY, PRESENCE,
			// PATIENT_CALL, ASSISTANCE_CALL, DEMENTIA) all use Flags[9] false and Flags[10] true,
			// so they are counted down and shown at once, and in non-simple mode they sound for
			// "settings_sounddur".
			newalarm.Flags[9]=false;
			newalarm.Flags[10]=true;
			if(prefs.getBoolean("PREF_NAVIGATION_CHK_BOX",false)) { newalarm.Flags[0]=true; } else { newalarm.Flags[0]=false; }
			newalarm.CancelCode=prefs.getString("settings_ccode", "0#");
			newalarm.ExtendCode=prefs.getString("settings_pcode", "5#");
			if(isSimpleAlarmMode)
			{
				newalarm.SoundTime  = newalarm.Simple_Alarm_Mode_Timeout;
			}
			else
			{
				if(newalarm.Flags[9])
				{
					newalarm.SoundTime  = newalarm.AlarmTime;
				}
				else
				{
					newalarm.SoundTime  = prefs.getInt("settings_sounddur", 20);
				}
			}
			if(prefs.getBoolean("PREF_SOUND_CHK_BOX",true)) { newalarm.Flags[1]=true; } else { newalarm.Flags[1]=false; }
			if(prefs.getBoolean("PREF_VIBRATE_CHK_BOX",false)) { newalarm.Vibrate=prefs.getInt("settings_vibrate", 4); } else { newalarm.Vibrate=0; }
			
			// Because Flags[10] is set, a secondary alarm that becomes the new head gets Flags[8]
			// in addAlarmToQueue and is brought to the UI on the next tick.
			addAlarmToQueue(newalarm);
		}
	
		if((newalarm.Alarm_Type==AlarmTypes.BATTERY)&&(prefs.getBoolean("access_pin_granted",false)==true)&&(prefs.getBoolean("settings_setup_pending",false)==false))
		{
			wakelock.acquire();	
			wakelock_screen_up.acquire(100);
			if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmHandler Wake Lock acquired (2)");

			newalarm.Flags[9]=false;
			newalarm.Flags[10]=true;
			if(prefs.getBoolean("PREF_NAVIGATION_CHK_BOX",false)) { newalarm.Flags[0]=true; } else { newalarm.Flags[0]=false; }
			newalarm.CancelCode=prefs.getString("settings_ccode", "0#");
			newalarm.ExtendCode=prefs.getString("settings_pcode", "5#");
			if(isSimpleAlarmMode)
			{
				newalarm.SoundTime  = newalarm.Simple_Alarm_Mode_Timeout;
			}
			else
			{
				if(newalarm.Flags[9])
				{
					newalarm.SoundTime  = newalarm.AlarmTime;
				}
				else
				{
					newalarm.SoundTime  = prefs.getInt("settings_sounddur", 20);
				}
			}
			if(prefs.getBoolean("PREF_SOUND_CHK_BOX",true)) { newalarm.Flags[1]=true; } else { newalarm.Flags[1]=false; }
			if(prefs.getBoolean("PREF_VIBRATE_CHK_BOX",false)) { newalarm.Vibrate=prefs.getInt("settings_vibrate", 4); } else { newalarm.Vibrate=0; }
			
			addAlarmToQueue(newalarm);
		}
	
		if((newalarm.Alarm_Type==AlarmTypes.PRESENCE)&&(prefs.getBoolean("access_pin_granted",false)==true)&&(prefs.getBoolean("settings_setup_pending",false)==false))
		{
			wakelock.acquire();	
			wakelock_screen_up.acquire(100);
			if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmHandler Wake Lock acquired (4)");

			newalarm.Flags[9]=false;
			newalarm.Flags[10]=true;
			if(prefs.getBoolean("PREF_NAVIGATION_CHK_BOX",false)) { newalarm.Flags[0]=true; } else { newalarm.Flags[0]=false; }
			newalarm.CancelCode=prefs.getString("settings_ccode", "0#");
			newalarm.ExtendCode=prefs.getString("settings_pcode", "5#");
			if(isSimpleAlarmMode)
			{
				newalarm.SoundTime  = newalarm.Simple_Alarm_Mode_Timeout;
			}
			else
			{
				if(newalarm.Flags[9])
				{
					newalarm.SoundTime  = newalarm.AlarmTime;
				}
				else
				{
					newalarm.SoundTime  = prefs.getInt("settings_sounddur", 20);
				}
			}
			if(prefs.getBoolean("PREF_SOUND_CHK_BOX",true)) { newalarm.Flags[1]=true; } else { newalarm.Flags[1]=false; }
			if(prefs.getBoolean("PREF_VIBRATE_CHK_BOX",false)) { newalarm.Vibrate=prefs.getInt("settings_vibrate", 4); } else { newalarm.Vibrate=0; }

			addAlarmToQueue(newalarm);
		}

		if((newalarm.Alarm_Type==AlarmTypes.PATIENT_CALL)&&(prefs.getBoolean("access_pin_granted",false)==true)&&(prefs.getBoolean("settings_setup_pending",false)==false))
		{
			wakelock.acquire();	
			wakelock_screen_up.acquire(100);
			if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmHandler Wake Lock acquired (5)");

			newalarm.Flags[9]=false;
			newalarm.Flags[10]=true;
			if(prefs.getBoolean("PREF_NAVIGATION_CHK_BOX",false)) { newalarm.Flags[0]=true; } else { newalarm.Flags[0]=false; }
			newalarm.CancelCode=prefs.getString("settings_ccode", "0#");
			newalarm.ExtendCode=prefs.getString("settings_pcode", "5#");
			if(isSimpleAlarmMode)
			{
				newalarm.SoundTime  = newalarm.Simple_Alarm_Mode_Timeout;
			}
			else
			{
				if(newalarm.Flags[9])
				{
					newalarm.SoundTime  = newalarm.AlarmTime;
				}
				else
				{
					newalarm.SoundTime  = prefs.getInt("settings_sounddur", 20);
				}
			}
			if(prefs.getBoolean("PREF_SOUND_CHK_BOX",true)) { newalarm.Flags[1]=true; } else { newalarm.Flags[1]=false; }
			if(prefs.getBoolean("PREF_VIBRATE_CHK_BOX",false)) { newalarm.Vibrate=prefs.getInt("settings_vibrate", 4); } else { newalarm.Vibrate=0; }

			addAlarmToQueue(newalarm);
		}
		
		if((newalarm.Alarm_Type==AlarmTypes.ASSISTANCE_CALL)&&(prefs.getBoolean("access_pin_granted",false)==true)&&(prefs.getBoolean("settings_setup_pending",false)==false))
		{
			wakelock.acquire();	
			wakelock_screen_up.acquire(100);
			if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmHandler Wake Lock acquired (6)");

			newalarm.Flags[9]=false;
			newalarm.Flags[10]=true;
			if(prefs.getBoolean("PREF_NAVIGATION_CHK_BOX",false)) { newalarm.Flags[0]=true; } else { newalarm.Flags[0]=false; }
			newalarm.CancelCode=prefs.getString("settings_ccode", "0#");
			newalarm.ExtendCode=prefs.getString("settings_pcode", "5#");
			if(isSimpleAlarmMode)
			{
				newalarm.SoundTime  = newalarm.Simple_Alarm_Mode_Timeout;
			}
			else
			{
				if(newalarm.Flags[9])
				{
					newalarm.SoundTime  = newalarm.AlarmTime;
				}
				else
				{
					newalarm.SoundTime  = prefs.getInt("settings_sounddur", 20);
				}
			}
			if(prefs.getBoolean("PREF_SOUND_CHK_BOX",true)) { newalarm.Flags[1]=true; } else { newalarm.Flags[1]=false; }
			if(prefs.getBoolean("PREF_VIBRATE_CHK_BOX",false)) { newalarm.Vibrate=prefs.getInt("settings_vibrate", 4); } else { newalarm.Vibrate=0; }

			addAlarmToQueue(newalarm);
		}

		if((newalarm.Alarm_Type==AlarmTypes.DEMENTIA)&&(prefs.getBoolean("access_pin_granted",false)==true)&&(prefs.getBoolean("settings_setup_pending",false)==false))
		{
			wakelock.acquire();	
			wakelock_screen_up.acquire(100);
			if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmHandler Wake Lock acquired (6)");

			newalarm.Flags[9]=false;
			newalarm.Flags[10]=true;
			if(prefs.getBoolean("PREF_NAVIGATION_CHK_BOX",false)) { newalarm.Flags[0]=true; } else { newalarm.Flags[0]=false; }
			newalarm.CancelCode=prefs.getString("settings_ccode", "0#");
			newalarm.ExtendCode=prefs.getString("settings_pcode", "5#");
			if(isSimpleAlarmMode)
			{
				newalarm.SoundTime  = newalarm.Simple_Alarm_Mode_Timeout;
			}
			else
			{
				if(newalarm.Flags[9])
				{
					newalarm.SoundTime  = newalarm.AlarmTime;
				}
				else
				{
					newalarm.SoundTime  = prefs.getInt("settings_sounddur", 20);
				}
			}
			if(prefs.getBoolean("PREF_SOUND_CHK_BOX",true)) { newalarm.Flags[1]=true; } else { newalarm.Flags[1]=false; }
			if(prefs.getBoolean("PREF_VIBRATE_CHK_BOX",false)) { newalarm.Vibrate=prefs.getInt("settings_vibrate", 4); } else { newalarm.Vibrate=0; }

			addAlarmToQueue(newalarm);
		}

		if((newalarm.Alarm_Type==AlarmTypes.EMERGENCY)&&(prefs.getBoolean("access_pin_granted",false)==true)&&(prefs.getBoolean("settings_setup_pending",false)==false))
		{
			wakelock.acquire();	
			wakelock_screen_up.acquire(100);
			if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmHandler Wake Lock acquired (6)");

			newalarm.Flags[9]=false;
			newalarm.Flags[10]=true;
			if(prefs.getBoolean("PREF_NAVIGATION_CHK_BOX",false)) { newalarm.Flags[0]=true; } else { newalarm.Flags[0]=false; }
			newalarm.CancelCode=prefs.getString("settings_ccode", "0#");
			newalarm.ExtendCode=prefs.getString("settings_pcode", "5#");
			if(isSimpleAlarmMode)
			{
				newalarm.SoundTime  = newalarm.Simple_Alarm_Mode_Timeout;
			}
			else
			{
				if(newalarm.Flags[9])
				{
					newalarm.SoundTime  = newalarm.AlarmTime;
				}
				else
				{
					newalarm.SoundTime  = prefs.getInt("settings_sounddur", 20);
				}
			}
			if(prefs.getBoolean("PREF_SOUND_CHK_BOX",true)) { newalarm.Flags[1]=true; } else { newalarm.Flags[1]=false; }
			if(prefs.getBoolean("PREF_VIBRATE_CHK_BOX",false)) { newalarm.Vibrate=prefs.getInt("settings_vibrate", 4); } else { newalarm.Vibrate=0; }

			addAlarmToQueue(newalarm);
		}

		//******************************************************************************
		//Management of high alarms
		//******************************************************************************		
		
		if((newalarm.Alarm_Type==AlarmTypes.ASSAULT)&&(prefs.getBoolean("access_pin_granted",false)==true)&&(prefs.getBoolean("settings_setup_pending",false)==false))
		{
			wakelock.acquire();	
			wakelock_screen_up.acquire(100);
			if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmHandler Wake Lock acquired (7)");

			// ASSAULT, FIRE and HEART_ATTACK set both flags; with Flags[9] set, in non-simple mode
			// the sound lasts for the alarm's own AlarmTime, and the response receiver and timeout
			// path do not report these alarms back over the link.
			newalarm.Flags[9]=true;
			newalarm.Flags[10]=true;
			if(prefs.getBoolean("PREF_NAVIGATION_CHK_BOX",false)) { newalarm.Flags[0]=true; } else { newalarm.Flags[0]=false; }
			newalarm.CancelCode=prefs.getString("settings_ccode", "0#");
			newalarm.ExtendCode=prefs.getString("settings_pcode", "5#");
			if(isSimpleAlarmMode)
			{
				newalarm.SoundTime  = newalarm.Simple_Alarm_Mode_Timeout;
			}
			else
			{
				if(newalarm.Flags[9])
				{
					newalarm.SoundTime  = newalarm.AlarmTime;
				}
				else
				{
					newalarm.SoundTime  = prefs.getInt("settings_sounddur", 20);
				}
			}
			if(prefs.getBoolean("PREF_SOUND_CHK_BOX",true)) { newalarm.Flags[1]=true; } else { newalarm.Flags[1]=false; }
			if(prefs.getBoolean("PREF_VIBRATE_CHK_BOX",false)) { newalarm.Vibrate=prefs.getInt("settings_vibrate", 4); } else { newalarm.Vibrate=0; }

			// These three types are also the ones isHighAlarm looks for, which moves their
			// notification to the high-alarm channel, posted on every tick.
			addAlarmToQueue(newalarm);
		}

		if((newalarm.Alarm_Type==AlarmTypes.FIRE)&&(prefs.getBoolean("access_pin_granted",false)==true)&&(prefs.getBoolean("settings_setup_pending",false)==false))
		{
			wakelock.acquire();	
			wakelock_screen_up.acquire(100);
			if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmHandler Wake Lock acquired (8)");

			newalarm.Flags[9]=true;
			newalarm.Flags[10]=true;
			if(prefs.getBoolean("PREF_NAVIGATION_CHK_BOX",false)) { newalarm.Flags[0]=true; } else { newalarm.Flags[0]=false; }
			newalarm.CancelCode=prefs.getString("settings_ccode", "0#");
			newalarm.ExtendCode=prefs.getString("settings_pcode", "5#");
			if(isSimpleAlarmMode)
			{
				newalarm.SoundTime  = newalarm.Simple_Alarm_Mode_Timeout;
			}
			else
			{
				if(newalarm.Flags[9])
				{
					newalarm.SoundTime  = newalarm.AlarmTime;
				}
				else
				{
					newalarm.SoundTime  = prefs.getInt("settings_sounddur", 20);
				}
			}
			if(prefs.getBoolean("PREF_SOUND_CHK_BOX",true)) { newalarm.Flags[1]=true; } else { newalarm.Flags[1]=false; }
			if(prefs.getBoolean("PREF_VIBRATE_CHK_BOX",false)) { newalarm.Vibrate=prefs.getInt("settings_vibrate", 4); } else { newalarm.Vibrate=0; }
			
			addAlarmToQueue(newalarm);
		}

		if((newalarm.Alarm_Type==AlarmTypes.HEART_ATTACK)&&(prefs.getBoolean("access_pin_granted",false)==true)&&(prefs.getBoolean("settings_setup_pending",false)==false))
		{
			wakelock.acquire();	
			wakelock_screen_up.acquire(100);
			if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmHandler Wake Lock acquired (8)");

			newalarm.Flags[9]=true;
			newalarm.Flags[10]=true;
			if(prefs.getBoolean("PREF_NAVIGATION_CHK_BOX",false)) { newalarm.Flags[0]=true; } else { newalarm.Flags[0]=false; }
			newalarm.CancelCode=prefs.getString("settings_ccode", "0#");
			newalarm.ExtendCode=prefs.getString("settings_pcode", "5#");
			if(isSimpleAlarmMode)
			{
				newalarm.SoundTime  = newalarm.Simple_Alarm_Mode_Timeout;
			}
			else
			{
				if(newalarm.Flags[9])
				{
					newalarm.SoundTime  = newalarm.AlarmTime;
				}
				else
				{
					newalarm.SoundTime  = prefs.getInt("settings_sounddur", 20);
				}
			}
			if(prefs.getBoolean("PREF_SOUND_CHK_BOX",true)) { newalarm.Flags[1]=true; } else { newalarm.Flags[1]=false; }
			if(prefs.getBoolean("PREF_VIBRATE_CHK_BOX",false)) { newalarm.Vibrate=prefs.getInt("settings_vibrate", 4); } else { newalarm.Vibrate=0; }
			
			addAlarmToQueue(newalarm);
		}

		// Logged for every alarm that passes the outer gate, whether or not a type branch queued
		// it.
		if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm added to alarm queue");
	}
}

/**
 * One-second heartbeat that runs four stages in order: count down active alarms, then either post
 * a notification (Android 10+ with the app in the background) or drive the alarm UI, then retire
 * timed-out alarms, then re-post itself after 1000 ms; onDestroy stops the chain.
 */
private Runnable rAlarmCheckTimer = new Runnable() 
{
	// Fields of the Runnable rather than locals, so alarm_item keeps the last entry it was given
	// across stages and across ticks.
	int index = 0;
	Alarm_Message alarm_item = null;
    Alarm_Message compare_item = null;

    public void run() 
	{
		// Heartbeat for 1sec alarm check timer
		if(newalarm_array.size()>0)
		{
			// Only entries with Flags[10] are counted down, one unit per tick, and Remaining_Time
			// stops at 0.
			for(index=0; index<newalarm_array.size();index++)
			{
				alarm_item=newalarm_array.get(index);
				
				// Decrement remaining alarm time if an alarm is active
				if(alarm_item.Flags[10]==true) 
				{ 
					if(alarm_item.Remaining_Time>0) { alarm_item.Remaining_Time-=1; }
					if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Remaining time on Alarm no. " + Integer.toString(alarm_item.Alarm_ID) + ": " + Integer.toString(alarm_item.Remaining_Time));
				}
			}
		}	
		else
		{
		    // With an empty queue on Android 10+, any posted alarm notification is withdrawn and
		    // the notification spacing restarts from 0.
		    if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
		    {
		    	if(notificationActive)
		    	{
		    		((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE)).cancel(2);
					notificationActive=false;
		    	}
				timer1sec=0;
			}
		}

		// ***************************************************
		// Use a notification on Android 10 and later to
		// bring up the Alarm alert UI 
		// ***************************************************
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	
        
        boolean mNotification = prefs.getBoolean("PREF_USE_NOTIFICATION_CHK_BOX", true);
		// The notification route is used on Android 10+ when the app is not in the foreground and
		// either the notification preference is on (default true) or the app cannot draw overlays;
		// in every other case the else branch drives the UI directly.
		if((android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)&&(!SwanMobileActivityLifeCycleCallback.isSwanMobileInForeground())&&(mNotification||!Settings.canDrawOverlays(getApplicationContext())))
		{
		   	if(newalarm_array.size()>0)
    		{
		   		// alarm_item here is the last queue entry visited by the countdown loop on this
		   		// tick, or an entry from an earlier tick, so only that entry's ACCEPTED status
		   		// suppresses the notification.
		   		if((alarm_item!=null)&&(alarm_item.Status!=AlarmStatus.ACCEPTED))
		   		{
					// If any queued alarm is a high alarm, the high-alarm channel is used and,
					// since timer1sec%1 is 0 for every value, the notification is re-posted on
					// every tick.
					if(isHighAlarm(newalarm_array))
					{
						// Handle display of notification bar for interrupt alarms when auto off screen
						if((timer1sec%1)==0)
						{
							if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
						    {
							    Intent notificationIntent = new Intent(getApplicationContext(), SwanMobile.class);
							    notificationIntent.setAction(Intent.ACTION_MAIN);
							    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
																		| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT );
							    // FLAG_IMMUTABLE is required for PendingIntents on newer Android
							    // versions; FLAG_UPDATE_CURRENT makes repeated posts reuse the
							    // same PendingIntent.
							    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					
							    NotificationCompat.Builder mNotifyBuilder =
						               new NotificationCompat.Builder(getApplicationContext(), "SWANMOBILE_HIGH_ALARM_CHANNEL_ID" )
							               .setSmallIcon(R.drawable.alarm)
							               .setContentTitle(getApplicationContext().getString(R.string.notification_alarm_title))
							               .setContentText(getApplicationContext().getString(R.string.notification_alarm_text))
							               .setOngoing(true)
							               .setPriority(NotificationCompat.PRIORITY_HIGH)
							               .setContentIntent(pendingIntent);
					            		
							    ((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE)).notify(2, mNotifyBuilder.build());  
							    // Both channels post under id 2, so a post replaces the previous
							    // notification instead of stacking, and the cancel calls elsewhere
							    // target that same id.
							    notificationActive=true;
							}
						}
					}
					else
					{
						// Handle display of notification bar for non interrupt alarms
						if((timer1sec%3)==0)
						{
							// Reached when timer1sec is 0, 3, 6 and so on, so a non-high alarm's
							// notification is re-posted every third tick.
							if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
						    {
							    Intent notificationIntent = new Intent(getApplicationContext(), SwanMobile.class);
							    notificationIntent.setAction(Intent.ACTION_MAIN);
							    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
																		| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT );
							    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					
							    NotificationCompat.Builder mNotifyBuilder =
						               new NotificationCompat.Builder(getApplicationContext(), "SWANMOBILE_ALARM_CHANNEL_ID" )
							               .setSmallIcon(R.drawable.alarm)
							               .setContentTitle(getApplicationContext().getString(R.string.notification_alarm_title))
							               .setContentText(getApplicationContext().getString(R.string.notification_alarm_text))
							               .setOngoing(true)
							               .setPriority(NotificationCompat.PRIORITY_HIGH)
							               .setContentIntent(pendingIntent);
					            		
							    ((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE)).notify(2, mNotifyBuilder.build());  
							    notificationActive=true;
							}
						}
					}
				}	
				// Counts ticks only while the queue is non-empty on the notification route; both
				// cancel paths reset it to 0.
				timer1sec++;
    		}
		}
		else
		{
		    // On the direct-UI route, any notification is cancelled first so the notification and
		    // the launched UI are not shown together.
		    if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
		    {
		    	if(notificationActive)
		    	{
		    		((NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE)).cancel(2);
					notificationActive=false;
		    	}
				timer1sec=0;
			}
	   
			if(newalarm_array.size()>0)
			{
				// Only the first entry with Flags[10] in queue order is handled each tick, because
				// both branches below end with break.
				for(index=0; index<newalarm_array.size();index++)
				{
					alarm_item=newalarm_array.get(index);

					if(alarm_item.Flags[10]==true)
					{ 
					    String state;

						state=alarm_item.Flags[6]?"true":"false";
						if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "R1:  " + state + "  " + Integer.toString(AlarmOnUI_ID));
						
						// Flags[8] marks a new head alarm; if the UI is open it is withdrawn in
						// favour of this alarm, otherwise the UI is launched for it, and during a
						// call neither happens and the flag stays set for a later tick.
						if(alarm_item.Flags[8]==true) 
						{
							// Alarm pending at UI bottom
							if(isUIActive)
							{
								if(isCalling==false)
								{
									// Clears Flags[6] on the next active entry behind the head,
									// which is the alarm that was on the UI before this one.
									if(newalarm_array.size()>index+1)
									{
										for(int index_new=index+1; index_new<newalarm_array.size(); index_new++)
									    {
											compare_item=newalarm_array.get(index_new);
											if(compare_item.Flags[10]==true) { compare_item.Flags[6]=false; break; }
									    }
									}
									
									if(prefs.getBoolean("PREF_SOUND_CHK_BOX",true)==true)
									{
										SendMessage(AlarmVisibility.WITHDRAW_WITHSOUND);	
									}
									else
									{
										SendMessage(AlarmVisibility.WITHDRAW);	
									}
									// Clearing Flags[8] makes the withdrawal happen once;
									// AlarmOnUI_ID now points at the new head.
									alarm_item.Flags[8]=false;
									AlarmOnUI_ID=alarm_item.Alarm_ID;
								}
							}
							else
							{
								// With the UI closed, Flags[6] records that this alarm has been
								// sent to it, which stops the else branch below from sending it
								// again.
								if(isCalling==false)
								{
									// Launch UI and show alarm
									alarm_item.Flags[6]=true;
									alarm_item.Flags[8]=false;
									AlarmOnUI_ID=alarm_item.Alarm_ID;
									SendNewAlarm(alarm_item);
								}
							}				
							break;						
						}
						else
						{
							// An active head without Flags[8] is sent to the UI only once while
							// the UI is closed; Flags[6] keeps later ticks from sending it again.
							if((isUIActive==false)&&(alarm_item.Flags[6]==false))
							{
								// Alarm pending at bottom of UI.
								AlarmOnUI_ID=alarm_item.Alarm_ID;
								alarm_item.Flags[6]=true;
								SendNewAlarm(alarm_item);
							}
							break;
						}
					}	
				}
			}
			else
			{
				// With an empty queue, each tick releases one count of the reference-counted lock,
				// so a lock acquired twice is fully released after two idle ticks.
				if(wakelock.isHeld()) 
				{ 
					wakelock.release();  
					if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmHandler Wake Lock released");  
				}
			}
		}
		
		// Retires every active entry whose Flags[5] is set: informs the UI if the alarm was shown,
		// stops its timer, marks it TIMEDOUT, archives and removes it.
		for(index=0; index<newalarm_array.size(); index++)
		{
			alarm_item=newalarm_array.get(index);

			if(alarm_item.Flags[10]==true)
			{ 
			    String state;

				state=alarm_item.Flags[5]?"true":"false";
				if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "R2:  Alarm no: " + Integer.toString(alarm_item.Alarm_ID) + "  Timeout: " + state);
			}

			if((alarm_item.Flags[10]==true)&&(alarm_item.Flags[5]))
			{ 
				// The REMOVE broadcast goes out only when Flags[6] shows that this alarm was sent
				// to the UI.
				if(alarm_item.Flags[6]==true)
				{
					// "TIMED-OUT"...Inform user UI and Remote server 
					if(prefs.getBoolean("PREF_SOUND_CHK_BOX",true)==true)
					{
						SendMessage(AlarmVisibility.REMOVE_WITHSOUND);	
					}
					else
					{
						SendMessage(AlarmVisibility.REMOVE);	
					}
				}
				StopTimer(alarm_item);

				// A PATIENT_CALL_ACK keeps its current status and is therefore not archived into
				// "timedouttable".
				if(alarm_item.Alarm_Type!=AlarmTypes.PATIENT_CALL_ACK) { alarm_item.Status=AlarmStatus.TIMEDOUT; }
				UpdateAlarmStatus(alarm_item); 
				RemoveAlarmFromStack(alarm_item);

				// Timeouts are reported over the link only outside simple mode and only for alarms
				// without Flags[9]; SendTimeOutMessage also checks Flags[7] and the connection.
				if((isSimpleAlarmMode==false)&&(alarm_item.Flags[9]==false)) { SendTimeOutMessage(alarm_item); }
			}	
		}

		// Reset the timer handler
		hAlarmChecker.postDelayed(this, 1000);

        if(LogService.LOG_DEBUG_AH_TICK) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "R3:  Alarm stack: " + Integer.toString(newalarm_array.size()));
	};
};

/**
 * Sends the visibility change as the enum constant's name in "Alarm_Update" on the
 * ALARMHANDLER_EXTRA_INFO broadcast.
 */
private void SendMessage(AlarmVisibility av)
{
	alarm_info_intent=null;
	
	alarm_info_intent = new Intent();
	alarm_info_intent.setAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");							   
	alarm_info_intent.putExtra("Alarm_Update", av.toString());
	sendBroadcast(alarm_info_intent);
}

/**
 * Marks the UI as active and starts the New_Alarm activity with the alarm attached.
 */
private void SendNewAlarm(Alarm_Message alarm_info)
{
	isUIActive=true;
	
    Intent newAlarmIntent_new = new Intent(AlarmHandler.this, New_Alarm.class);
    newAlarmIntent_new.setAction("com.renraro.swanmobile.ALARMHANDLER_NEWALARM");
	newAlarmIntent_new.putExtra("AlarmHandler_NewAlarm", alarm_info);
	// "AlarmHandler_QueuedAlarm" is true when at least one other alarm is queued besides the one
	// being shown, whether or not it is active.
	if(newalarm_array.size()>1)
	{
		newAlarmIntent_new.putExtra("AlarmHandler_QueuedAlarm", true);
	}
	else
	{
		newAlarmIntent_new.putExtra("AlarmHandler_QueuedAlarm", false);
	}
	// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Service context.
	newAlarmIntent_new.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
    startActivity(newAlarmIntent_new);
}

/**
 * Reports a timed-out alarm over the link only when its Flags[7] is set and the link listener is
 * registered.
 */
private void SendTimeOutMessage(Alarm_Message alarm_item)
{
	if((alarm_item.Flags[7])&&(isIPConnected))
	{ 
		ctLinkClientService.onAlarmResponseNotification(alarm_item);
	}
}

/**
 * Copies Flags[2] and Status from a response onto the first queued entry with the same Alarm_ID;
 * RemoveAlarmFromStack archives based on this copied status, so this call must come first.
 */
private void UpdateAlarmStatus(Alarm_Message updated_alarm)
{
	int i=0;
	Alarm_Message search_alarm=null;
	for(i=0; i<newalarm_array.size(); i++)
	{
		search_alarm = newalarm_array.get(i);

		if(search_alarm.Alarm_ID==updated_alarm.Alarm_ID)
		{
			search_alarm.Flags[2]=updated_alarm.Flags[2];
			search_alarm.Status=updated_alarm.Status;

			break;
		}
	}
}

/**
 * Removes the first entry with the given Alarm_ID: it is marked with Flags[4], silenced and taken
 * off the UI, archived into the table that matches its current status, and then dropped from the
 * queue. Entries with other statuses are dropped without being archived.
 */
private void RemoveAlarmFromStack(Alarm_Message rem_alarm_info)
{
	int i=0, compare=0;
	Alarm_Message alarm_compare=null;
	AlarmDbAdapter adapter;
	long rowId;

	Alarm_Message alarm_info=null; 

	for(i=0; i<newalarm_array.size(); i++)
	{
		alarm_compare = newalarm_array.get(i);

		if(alarm_compare.Alarm_ID==rem_alarm_info.Alarm_ID)
		{
			alarm_info= alarm_compare;
			// Clearing Flags[1] and Vibrate silences the archived copy, and clearing Flags[6]
			// takes it off the UI.
			alarm_info.Flags[4]=true;
			alarm_info.Flags[6]=false;
			alarm_info.Flags[1]=false;
			alarm_info.Vibrate=0;

			// Exactly one of these four status checks can match, so each retired alarm is archived
			// at most once.
			if(alarm_info.Status==AlarmStatus.FINISHED) 
			{ 
				adapter = AlarmDbService.AlarmDatabase;
				adapter.open();
				
				rowId = adapter.createAlarm_Message(alarm_info, "acceptedtable");
				if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm inserted in accepted alarm table with row id: " + Long.toString(rowId));
				// Trims a table by deleting the row ALARM_STACK_SIZE positions back from the new
				// one; for example, a new row 250 in a table now holding 101 rows causes row 150
				// to be deleted.
				if(adapter.fetchCount("acceptedtable")>ALARM_STACK_SIZE) 
				{ 
					adapter.deleteAlarm_Message(rowId-ALARM_STACK_SIZE, "acceptedtable");
					if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm deleted in accepted alarm table with row id: " + Long.toString(rowId-ALARM_STACK_SIZE));
				}
				adapter.close();	
			}
			if(alarm_info.Status==AlarmStatus.REJECTED) 
			{ 
				adapter = AlarmDbService.AlarmDatabase;
				adapter.open();
				
				rowId = adapter.createAlarm_Message(alarm_info, "cancelledtable");
				if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm inserted in cancelled alarm table with row id: " + Long.toString(rowId));
				if(adapter.fetchCount("cancelledtable")>ALARM_STACK_SIZE) 
				{ 
					adapter.deleteAlarm_Message(rowId-ALARM_STACK_SIZE, "cancelledtable");
					if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm deleted in cancelled alarm table with row id: " + Long.toString(rowId-ALARM_STACK_SIZE));
				}
				adapter.close();	
			}
			if(alarm_info.Status==AlarmStatus.TIMEDOUT) 
			{ 
				adapter = AlarmDbService.AlarmDatabase;
				adapter.open();
				
				rowId = adapter.createAlarm_Message(alarm_info, "timedouttable");
				if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm inserted in timedout alarm table with row id: " + Long.toString(rowId));
				if(adapter.fetchCount("timedouttable")>ALARM_STACK_SIZE) 
				{ 
					adapter.deleteAlarm_Message(rowId-ALARM_STACK_SIZE, "timedouttable");
					if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm deleted in timedout alarm table with row id: " + Long.toString(rowId-ALARM_STACK_SIZE));
				}
				adapter.close();	
			}
			if(alarm_info.Status==AlarmStatus.REMOTE_ACCEPTED) 
			{ 
				adapter = AlarmDbService.AlarmDatabase;
				adapter.open();
				
				rowId = adapter.createAlarm_Message(alarm_info, "remoteacceptedtable");
				if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm inserted in remote accepted alarm table with row id: " + Long.toString(rowId));
				if(adapter.fetchCount("remoteacceptedtable")>ALARM_STACK_SIZE) 
				{ 
					adapter.deleteAlarm_Message(rowId-ALARM_STACK_SIZE, "remoteacceptedtable");
					if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm deleted in remote accepted alarm table with row id: " + Long.toString(rowId-ALARM_STACK_SIZE));
				}
				adapter.close();	
			}
			
			// Removed only after archiving, because the archive calls read the entry's fields.
			newalarm_array.remove(i);
            if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Remove: Alarm no: " + Integer.toString(rem_alarm_info.Alarm_ID) + " at index: " + Integer.toString(i));
           
            // Counts the active entries left in the queue; when exactly one remains and an alarm
            // is on the UI, the pending indicator is withdrawn.
            compare=0;
            for(i=0; i<newalarm_array.size(); i++)
            {
            	alarm_compare = newalarm_array.get(i);
            	if(alarm_compare.Flags[10])
            	{
            		compare++;
            	}
            }
			if((compare==1)&&(AlarmOnUI_ID!=-1))
            {
            	SendMessage(AlarmVisibility.REMOVE_PENDING);
			}											
			break;
		}	
	}
}

/**
 * Returns true as soon as any queued entry is HEART_ATTACK, FIRE or ASSAULT, and false for an
 * empty queue or one without these types.
 */
private boolean isHighAlarm(ArrayList<Alarm_Message> alarm_queue)
{
	boolean highAlarmResponse=false;
    int i=0;
	Alarm_Message alarm_item;

	for(i=0; i<alarm_queue.size(); i++)
	{
		alarm_item = alarm_queue.get(i);
		
		switch(alarm_item.Alarm_Type)
		{
			case HEART_ATTACK:
			case FIRE:
			case ASSAULT:
				highAlarmResponse=true;
			break;
			
			default:
				highAlarmResponse=false;
			break;
		}
		if(highAlarmResponse) { break; }
	}
	return(highAlarmResponse);
}

/**
 * Commands sent to the alarm UI through SendMessage, as constant names; each _WITHSOUND variant is
 * chosen when "PREF_SOUND_CHK_BOX" is true, which is its default.
 */
public enum AlarmVisibility 
{
	REMOVE,
	REMOVE_WITHSOUND,
	SHOW_PENDING,
	SHOW_PENDING_WITHSOUND,
	REMOVE_PENDING,
	WITHDRAW,
	WITHDRAW_WITHSOUND,
	REMOTE_ACK,
	REMOTE_ACK_WITHSOUND
}
}
