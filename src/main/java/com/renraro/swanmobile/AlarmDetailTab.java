/*
 * Shows one incoming alarm message as a child screen of New_Alarm. It plays the alarm sound with a
 * volume ramp and vibrates, and lets the user accept, reject, finish the alarm or dial back the
 * caller. The alarm moves through the private STATE machine held in pState, which button clicks,
 * Alertbox dialog results and a receiver for phone-state and alarm-visibility broadcasts all read
 * and change. Every outcome is reported by rebroadcasting the shared alarm_response intent with
 * the changed Alarm_Message, and onDestroy always sends a last OFF_UI or REMOTE_ACCEPTED report.
 * Timers are Runnables on main-thread Handlers, several of which reschedule themselves, so
 * endActivity, StopMediaPlayer and onDestroy cancel them and restore the saved music volume.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.TextView;

import com.renraro.swanmobile.AlarmHandler.AlarmVisibility;
import com.renraro.swanmobile.Alarm_Message.AlarmStatus;
import com.renraro.swanmobile.Alarm_Message.AlarmTypes;

/**
 * Deprecated calls such as Resources.getColor(int) are used throughout the class, so this
 * suppression keeps those warnings out.
 */
@SuppressWarnings("deprecation")
/**
 * This class shows the details of a new alarm message.
 * The new alarm will be displayed in an extra window which shows the following items:
 * Form: new_alarm_detail.xml
 * Alarm Name, Alarm Address, Alarm Details, Client Phone Number
 * Further the new window contains the following buttons:
 * -	Accept: Accepts the new alarm and initiates a call to the person who has raised the alarm, depending on the shared preference setting
 * -	Reject: Rejects either the new alarm or terminates an already accepted alarm
 * 
 */
public class AlarmDetailTab extends Activity implements OnClickListener {
	private TextView tName;
	private TextView tAddress;
	private TextView tDetails;
	private TextView tPhone; 
	/**
	 * The parcelled alarm taken from the launching intent; its Status is overwritten before each
	 * report, and onDestroy reads it for the final report.
	 */
	private Alarm_Message amsg;
	private Bundle b;
	private Vibrator pVibrator;
	/**
	 * alarm_response is built once in onCreate and reused for every report; each putExtra replaces
	 * the previous Alarm_Response extra.
	 */
	private Intent alert_intent, alarm_response;
	private boolean inverse;
	/**
	 * isnewalarm is true while a pending alarm is shown; sound_active is true while a looping
	 * alarm sound is scheduled and suppresses the short pending and removal sounds; finish_flag
	 * makes onDestroy wait for a non-looping sound to end.
	 */
	private boolean isnewalarm, sound_active, finish_flag;
	private SharedPreferences prefs;
	/**
	 * Plain address text saved before the underline span is applied, used to build the navigation
	 * URI.
	 */
	private String sGoogleAddress;
	private TextView newalarm;
	/**
	 * Reused intent for the PENDING_NEWALARM_STATUS broadcast that mirrors the pending-alarm icon
	 * state.
	 */
	private Intent alertbox_pending_newalarm;
	private boolean isQueuedAlarm;
	/**
	 * Set by playnotification; only the completion listener reads it.
	 */
	private boolean isSoundLooping;
	private AudioManager audioManager;
	private MediaPlayer pMediaPlayer;
	/**
	 * volume_org is the music stream volume read in onCreate before muting and restored by every
	 * StopMediaPlayer call; volume_step is the current rSoundVolume ramp level, reset to 0 before
	 * each ramp.
	 */
	private int volume_org;
	private int volume_step;
	private Handler hSoundtime = new Handler();
	private Handler hSoundVolume = new Handler();
	private Handler hShowNewAlarm = new Handler();
	private Handler hVibrate = new Handler();
	/**
	 * Delay in milliseconds before rNewAlarmTimeout finishes an accepted alarm while another alarm
	 * is pending.
	 */
	private static final int ALARM_TIMEOUT = 30000;
	private Handler hNewAlarmTimeout = new Handler(); 
	/**
	 * Keeps repeated pending-alarm events from restarting the 30 s timeout; onCreate and
	 * REMOVE_PENDING clear it.
	 */
	private boolean isTimeOutRunning;
	private New_Alarm parent;
	/**
	 * True when the system_alarm_simple_mode preference is set or the message's Flags[9] is true;
	 * simple mode hides the reject button, and accept closes the alarm instead of dialling.
	 */
	private boolean isSimpleAlarmMode;
	private Button btnaccept, btnreject;
	private View vbtnaccept, vbtnreject;
	/**
	 * NEWALARM and ACCEPTED are the working states. CALLING lasts from the dial-back request until
	 * onResume. CONNECTED and CALLED follow phone off-hook and idle events. TIMEDOUT, REJECTED and
	 * the WITHDRAWED states are set just before the screen ends.
	 */
	private enum STATE { NEWALARM, ACCEPTED, REJECTED, TIMEDOUT, CALLING, CALLED, CONNECTED, WITHDRAWED, WITHDRAWED_SOUND };
	private STATE pState;

	/**
	 * BroadcastReceiver being called on phone state changes or if one of the broadcast messages governing the visibility of the alertbox occurs
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		// Handles phone-state broadcasts carrying EXTRA_STATE and ALARMHANDLER_EXTRA_INFO
		// broadcasts carrying Alarm_Update; an intent without extras is ignored. The checks are
		// separate ifs, so each matching value is handled in turn.
		@Override
		public void onReceive(Context context, Intent intent) { 
			Bundle extras = intent.getExtras(); 
			if (extras != null) { 
				String ring_state = extras.getString(TelephonyManager.EXTRA_STATE); 
				String alarm_state = extras.getString("Alarm_Update");
				if (LogService.LOG_DEBUG) {
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Received ring state: " + ring_state + "  Received alarm_state: " + alarm_state);
				}
				if (ring_state != null) {
					// Phone ring event
					if (ring_state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
						if (LogService.LOG_DEBUG) {
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Phone Ringing Event");
						}
					}

					// Phone off-hook event		
					if (ring_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
						// The status becomes OFFHOOK only for this one report and is restored
						// afterwards, so later reports carry the alarm's own status; CONNECTED
						// marks that a call is active.
						AlarmStatus tempStatus = amsg.Status;
						amsg.Status = AlarmStatus.OFFHOOK;
						alarm_response.putExtra("Alarm_Response", amsg);
						sendBroadcast(alarm_response);
						amsg.Status = tempStatus;
						pState = STATE.CONNECTED;
						if (LogService.LOG_DEBUG) {
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Phone Offhook Event");
						}
					}

					// Phone idle event
					if (ring_state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
						// Only an idle event that follows an off-hook event seen by this screen
						// ends the alarm; other idle events are only logged.
						if (pState == STATE.CONNECTED)  {
							pState = STATE.CALLED;
							// Flags[2] is set true before the message is handed on in either
							// branch below.
							amsg.Flags[2]=true;
							// With Flags[4] set, the updated message goes to the AlarmHandler
							// service as OLD_ALARM_STATUS instead of as a FINISHED report.
							if (amsg.Flags[4]==true) {	
								Intent pActivity = new Intent(context, AlarmHandler.class);
								pActivity.setAction("com.renraro.swanmobile.OLD_ALARM_STATUS");
								pActivity.putExtra("AlarmToUpdate", amsg);
								startService(pActivity);
								endActivity();								
							}
							else {
								amsg.Status = AlarmStatus.FINISHED;
								alarm_response.putExtra("Alarm_Response", amsg);
								sendBroadcast(alarm_response);
								endActivity();
							}							
						}
						if (LogService.LOG_DEBUG) {
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Phone Idle Event");
						}

					}
				}
				// Alertbox event
				if (alarm_state != null) {
					// Show pending new alarm
					if (alarm_state.equals(AlarmVisibility.SHOW_PENDING.toString())) {
						// Starts the 750 ms blink of the parent's pending icon after 10 ms;
						// removing the callback first keeps repeated events from running two blink
						// loops.
						isnewalarm = true;
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						hShowNewAlarm.postDelayed(rShowNewAlarm, 10);
						newalarm.setVisibility(View.VISIBLE);
						// Send event to Alertbox
						alertbox_pending_newalarm.setAction("com.renraro.swanmobile.PENDING_NEWALARM_STATUS");;
						// The same SHOW_PENDING value is forwarded on the PENDING_NEWALARM_STATUS
						// broadcast.
						alertbox_pending_newalarm.putExtra("Alarm_Update", AlarmHandler.AlarmVisibility.SHOW_PENDING.toString());
						sendBroadcast(alertbox_pending_newalarm);
						// If alarm is accepted then start the timeout timer for pending new alarms
						if (pState == STATE.ACCEPTED && amsg.Flags[4] == false &&  isTimeOutRunning == false) {
							// The 30 s timer starts only for an alarm the user already accepted
							// whose Flags[4] is false, and only once. With pending events at 0 s
							// and at 10 s, the alarm still ends at 30 s.
							isTimeOutRunning = true;
							hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
							hNewAlarmTimeout.postDelayed(rNewAlarmTimeout, ALARM_TIMEOUT);
						}
					}	

					// Show pending new alarm with notification sound
					if (alarm_state.equals(AlarmVisibility.SHOW_PENDING_WITHSOUND.toString())) {
						isnewalarm = true;
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						hShowNewAlarm.postDelayed(rShowNewAlarm, 10);
						newalarm.setVisibility(View.VISIBLE);
						// The short pending sound plays only when no alarm sound runs, because
						// playnotification would release that player. Both branches forward plain
						// SHOW_PENDING, not the sound variant.
						if (sound_active == false) {
							// Play sound notification
							AlarmDetailTab.this.PlayNewAlarmNotification();
							// Send event to Alertbox
							alertbox_pending_newalarm.setAction("com.renraro.swanmobile.PENDING_NEWALARM_STATUS");
							alertbox_pending_newalarm.putExtra("Alarm_Update", AlarmHandler.AlarmVisibility.SHOW_PENDING.toString());
							sendBroadcast(alertbox_pending_newalarm);
						}
						else {
							// Send event to Alertbox
							alertbox_pending_newalarm.setAction("com.renraro.swanmobile.PENDING_NEWALARM_STATUS");
							alertbox_pending_newalarm.putExtra("Alarm_Update", AlarmHandler.AlarmVisibility.SHOW_PENDING.toString());
							sendBroadcast(alertbox_pending_newalarm);
						}
						// If alarm is accepted then start the timeout timer for pending new alarms
						if (pState == STATE.ACCEPTED && amsg.Flags[4] == false) {
							// Same one-shot timeout rule as for SHOW_PENDING.
							if (isTimeOutRunning == false) {
								isTimeOutRunning = true;
								hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
								hNewAlarmTimeout.postDelayed(rNewAlarmTimeout, ALARM_TIMEOUT);
							}
						}
					}	

					// Remove pending new alarm			
					if (alarm_state.equals(AlarmVisibility.REMOVE_PENDING.toString())) {
						// Cancels the pending timeout and the blink. The icon is only hidden, so
						// its colours stay as the last blink left them, and the stored inverse
						// flag decides the next blink.
						isTimeOutRunning = false;
						hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
						isnewalarm = false;
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						newalarm.setVisibility(View.INVISIBLE);
						// Send event to Alertbox
						alertbox_pending_newalarm.setAction("com.renraro.swanmobile.PENDING_NEWALARM_STATUS");
						alertbox_pending_newalarm.putExtra("Alarm_Update", AlarmHandler.AlarmVisibility.REMOVE_PENDING.toString());
						sendBroadcast(alertbox_pending_newalarm);					
					}	

					// Remove pending new alarm with notification sound
					if (alarm_state.equals(AlarmVisibility.REMOVE_WITHSOUND.toString())) {
						// Set alarm message state and set event to alarm handler
						if (pState == STATE.NEWALARM || (pState == STATE.ACCEPTED && isSimpleAlarmMode)) {
							// Only an unanswered alarm, or one accepted in simple mode, is
							// reported as TIMEDOUT; an accepted alarm outside simple mode gets
							// only the OFF_UI report from onDestroy.
							pState = STATE.TIMEDOUT;
							amsg.Status = AlarmStatus.TIMEDOUT;
							alarm_response.putExtra("Alarm_Response", amsg);
							sendBroadcast(alarm_response);
							if (LogService.LOG_DEBUG) {
								LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm timed out");
							}	
						}
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						newalarm.setVisibility(View.INVISIBLE);
						// The removal sound is skipped while an alarm sound is active. finish_flag
						// then makes onDestroy wait for a non-looping sound before it releases the
						// player.
						if (sound_active == false) {
							AlarmDetailTab.this.PlayRemoveAlarmNotification();
						}	
						// Terminate alarm
						finish_flag = true;
						endActivity();
					}

					// Remove pending new alarm			
					if (alarm_state.equals(AlarmVisibility.REMOVE.toString())) {
						// Set alarm message state and set event to alarm handler
						if (pState == STATE.NEWALARM || (pState == STATE.ACCEPTED && isSimpleAlarmMode)) {
							pState = STATE.TIMEDOUT;
							amsg.Status = AlarmStatus.TIMEDOUT;
							alarm_response.putExtra("Alarm_Response", amsg);
							sendBroadcast(alarm_response);
							if (LogService.LOG_DEBUG) {
								LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm timed out");
							}	
						}
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						newalarm.setVisibility(View.INVISIBLE);
						finish_flag = true;
						endActivity();
					}

					// Withdraw pending new alarm with sound notification

					if (alarm_state.equals(AlarmVisibility.WITHDRAW_WITHSOUND.toString())) {
						// The player is stopped and sound_active cleared before the check below,
						// so the removal sound always plays here. A withdrawal sends no report of
						// its own, leaving the OFF_UI report from onDestroy.
						AlarmDetailTab.this.StopMediaPlayer();
						sound_active = false;
						// Set alarm message state and set event to alarm handler
						if (pState == STATE.NEWALARM || pState == STATE.ACCEPTED) {
							pState = STATE.WITHDRAWED_SOUND;
							if (LogService.LOG_DEBUG) {
								LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm withdrawed");
							}	
						}
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						newalarm.setVisibility(View.INVISIBLE);
						if (sound_active == false) {
							AlarmDetailTab.this.PlayRemoveAlarmNotification();
						}
						// Terminate alarm
						finish_flag = true;
						endActivity();
					}

					// Withdraw pending new alarm

					if (alarm_state.equals(AlarmVisibility.WITHDRAW.toString())) {
						// Set alarm message state and set event to alarm handler
						if (pState == STATE.NEWALARM || pState == STATE.ACCEPTED) {
							// Unlike the sound variant, the running alarm sound is stopped only
							// when the alarm is still new or accepted.
							AlarmDetailTab.this.StopMediaPlayer();
							sound_active = false;
							pState = STATE.WITHDRAWED;
							if (LogService.LOG_DEBUG) {
								LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm withdrawd");
							}
						}
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						newalarm.setVisibility(View.INVISIBLE);
						// Terminate alarm
						finish_flag = true;
						endActivity();						
					}

					// Remote acknowledge pending new alarm with notification sound
					if (alarm_state.equals(AlarmVisibility.REMOTE_ACK_WITHSOUND.toString())) {
						// A remote acknowledgement is acted on only while the alarm is unanswered.
						// REMOTE_ACCEPTED is set so that onDestroy reports it instead of OFF_UI.
						// endActivity only requests finishing, so onDestroy runs later and sees
						// this status.
						if (pState == STATE.NEWALARM) {
							pState = STATE.WITHDRAWED_SOUND;
							AlarmDetailTab.this.StopMediaPlayer();
							sound_active = false;
							hShowNewAlarm.removeCallbacks(rShowNewAlarm);
							newalarm.setVisibility(View.INVISIBLE);
							// sound_active was cleared just above, so the removal sound always
							// plays.
							if (sound_active == false) {
								AlarmDetailTab.this.PlayRemoveAlarmNotification();
							}
							// Terminate alarm
							finish_flag = true;
							amsg.Status = AlarmStatus.REMOTE_ACCEPTED;
							endActivity();
							if (LogService.LOG_DEBUG) {
								LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm remote accepted");
							}
						}
					}

					// Remote acknowledge pending new alarm 
					if (alarm_state.equals(AlarmVisibility.REMOTE_ACK.toString())) {
						// Same as the sound variant, without the removal sound.
						if (pState == STATE.NEWALARM) {
							pState = STATE.WITHDRAWED;
							AlarmDetailTab.this.StopMediaPlayer();
							sound_active = false;
							hShowNewAlarm.removeCallbacks(rShowNewAlarm);
							newalarm.setVisibility(View.INVISIBLE);
							// Terminate alarm
							finish_flag = true;
							amsg.Status = AlarmStatus.REMOTE_ACCEPTED;
							endActivity();
							if (LogService.LOG_DEBUG) {
								LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm remote accepted");
							}	
						}
					}	
				}
				if (LogService.LOG_DEBUG) {
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Leaving Broadcast receiver");
				}
			}	
		} 
	};

	/**
	 * Runnable which is triggered after a given timeout has expired. 
	 * Finishes the currently shown alarm while a new alarm is pending
	 */
	private Runnable rNewAlarmTimeout = new Runnable() {
		// Reports FINISHED and closes the screen once a pending alarm has waited ALARM_TIMEOUT ms.
		// REMOVE_PENDING, the finishing button paths and endActivity remove it before it fires.
		public void run() {
			if (LogService.LOG_DEBUG) {
				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm terminated due to pending new alarm");
			}		
			// Remove this runnable
			hNewAlarmTimeout.removeCallbacks(this);
			pVibrator.vibrate(40);
			amsg.Status = AlarmStatus.FINISHED;
			alarm_response.putExtra("Alarm_Response", amsg);
			sendBroadcast(alarm_response);
			endActivity();
		}
	};

	/**
	 * Runnable which is triggered after the time for the alarm sound expired. 
	 */
	private Runnable rSoundTime = new Runnable() {
		// Ends a looping alarm sound after its allotted time; StopMediaPlayer also cancels the
		// volume ramp and restores volume_org.
		public void run() {
			AlarmDetailTab.this.StopMediaPlayer();
			sound_active = false;
		}
	};

	/**
	 * Runnable which is triggered by a timer. 
	 * The volume is raised in 8 seconds from 0 to the configured volume setting.
	 */
	private Runnable rSoundVolume = new Runnable() {
		public void run() {			
			// Reads the target level on every tick, defaulting to the stream maximum; multiplying
			// by 1.0 leaves it unchanged. With Volume_Max 15 the ramp sets levels 1 to 15 at
			// 8000/15 = 533 ms steps, about 8 s in all. It then keeps rescheduling without
			// changing the volume until StopMediaPlayer or onDestroy removes it.
			int Volume_Max = (int)((float)(prefs.getInt("PREF_VOLUME_SETTING", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)))*1.0F);
			volume_step = volume_step + 1;
			if (LogService.LOG_DEBUG) {
				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Volume_Step = " + Integer.toString(volume_step) + "  Volume_max = " + Integer.toString(Volume_Max));
			}
			// A target of 0 ends the ramp at once and leaves the stream muted; it also keeps the
			// delay below from dividing by zero.
			if (Volume_Max > 0) {
				if (volume_step <= Volume_Max) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_step, 0);		
					if (LogService.LOG_DEBUG) {
						LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Updates volume");
					}
				}
				hSoundVolume.postDelayed(this, (1000*8)/Volume_Max);
			}	
		};
	};

	/**
	 * Runnable which is triggered by a timer. 
	 * Inverses the colours of a pending new alarm icon by the given timer.
	 */
	private Runnable rShowNewAlarm = new Runnable() {
		// Alternates the pending icon between two colour pairs every (1000*3)/4 = 750 ms until a
		// remove event or endActivity cancels it.
		public void run() {
			if (inverse == false) {
				inverse = true;
				newalarm.setTextColor(getResources().getColor(R.color.stt_focus));
				newalarm.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
			else {
				inverse = false;
				newalarm.setTextColor(getResources().getColor(R.color.white1));
				newalarm.setBackgroundColor(getResources().getColor(R.color.stt_focus));
			}
			hShowNewAlarm.postDelayed(this, ((1000)*3)/4);
		};
	};

	/**
	 * Runnable which is triggered by a timer. 
	 * It causes a vibration by a given timer for a defined amount of time.
	 * The vibration duration will count down automatically.
	 */
	private Runnable rVibrate = new Runnable() {
		// Vibrates for 1 s every 2 s and counts amsg.Vibrate down on the message itself. With
		// Vibrate 3, pulses start at 100, 2100 and 4100 ms, and Vibrate ends at 0. onCreate posts
		// it only when Vibrate is above 0.
		public void run() {
			pVibrator.vibrate(1000);
			amsg.Vibrate--;
			if (amsg.Vibrate == 0) {
				hVibrate.removeCallbacks(this);
			}
			else {	
				hVibrate.postDelayed(this, 2000);
			}
		};
	};


	/**
	 * Reads the alarm and sets up the buttons, sounds and views. volume_org must be read before
	 * the stream is muted, because StopMediaPlayer restores it. The mute also means looping sounds
	 * start from silence.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_alarm_detail);
		
		// Muting the system as default volumne
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Saves the music volume and then mutes the stream; every StopMediaPlayer call puts the
		// saved value back.
		volume_org = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,0,0);

		// Get the alarm message
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());		
		Bundle extras = this.getIntent().getExtras();
		// The launching intent must carry the parcelled Alarm_Message under NewAlarm; QueuedAlarm
		// is false when absent.
		amsg = extras.getParcelable("NewAlarm");	
		isQueuedAlarm = extras.getBoolean("QueuedAlarm");
		// The preference forces simple mode; otherwise Flags[9] on the message turns it on.
		if (prefs.getBoolean("system_alarm_simple_mode", false)) {
			isSimpleAlarmMode = true;
		}
		else {
			isSimpleAlarmMode = false;
			if (amsg.Flags[9]) {
				isSimpleAlarmMode = true;
			}
		}
		isTimeOutRunning = false;
		
		// Register the broadcast receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.addAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");
		// From Android 13 a dynamically registered receiver must state whether it is exported;
		// RECEIVER_NOT_EXPORTED keeps it to this app's broadcasts and protected system broadcasts
		// such as phone-state changes.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
			this.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(broadcastReceiver, filter);
		
		// View for showing a pending new alarm icon
		parent = (New_Alarm)(this.getParent());
		// The screen must run as a child of New_Alarm, because the pending-alarm icon is in the
		// parent's layout and is found there.
		newalarm = (TextView) parent.findViewById(R.id.newalarm_pendingalarm_text);
		alertbox_pending_newalarm = new Intent();

		// Intent sent to inform about alarm response
		alarm_response = new Intent();
		alarm_response.setAction("com.renraro.swanmobile.USER_ALARM_RESPONSE");

		btnaccept = (Button) findViewById(R.id.newalarm_acceptbutton);
		btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);
		vbtnaccept = findViewById(R.id.newalarm_acceptbutton);
		vbtnaccept.setOnClickListener(this);

		btnreject = (Button) findViewById(R.id.newalarm_rejectbutton);
		btnreject.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reject, 0, 0, 0);
		vbtnreject = findViewById(R.id.newalarm_rejectbutton);
		vbtnreject.setOnClickListener(this);

		// Show the reject button only if we are not in simple alarm mode
		if (isSimpleAlarmMode == true) {
			btnreject.setVisibility(View.GONE);
			btnaccept.setText(R.string.newalarmaccept_button_simple);
		}
		else {
			btnreject.setVisibility(View.VISIBLE);
			btnaccept.setText(R.string.newalarmaccept_button);
		}

		if (LogService.LOG_DEBUG) {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmDetailTab created");
		}

		// Set input form fields

		if (amsg != null) {
			inverse = false;
			isnewalarm = false;
			sound_active = false;
			finish_flag = false;
			// With Flags[4] false the alarm gets vibration and sound. With Flags[4] true it opens
			// directly in ACCEPTED state with neither, as in the else branch further down.
			if (amsg.Flags[4] == false) {
				// Vibrates the phone for the given time
				if (amsg.Vibrate > 0) {
					hVibrate.removeCallbacks(rVibrate);
					hVibrate.postDelayed(rVibrate, 100);
				}
				// Alarm has already been accepted
				if (amsg.Status == AlarmStatus.ACCEPTED) {
					// An alarm that arrives already accepted shows the accepted layout and, if
					// Flags[1] is set, plays the alarm1 sound once; both simple-mode branches do
					// the same.
					pState = STATE.ACCEPTED;
					// Play an aknowledge alarm sound if enabled
					if (amsg.Flags[1] == true) {
						if (isSimpleAlarmMode == true) {
							AlarmDetailTab.this.PlayRepeatedAlarmNotification();
						}
						else {
							AlarmDetailTab.this.PlayRepeatedAlarmNotification();
						}	
					}
					// Set the buttons depending on the client phone number
					if (amsg.ClientPhoneNumber.length() == 0) {
						// Accepted layout: simple mode offers one close button. Otherwise the call
						// button is enabled only with a client number and a ready SIM, and reject
						// becomes the break button.
						if (isSimpleAlarmMode == true) {
							btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);
							btnaccept.setText(R.string.newalarmaccept_button_simple_remove);
						}
						else {
							btnaccept.setText(R.string.newalarmcall_button);
							btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call2, 0, 0, 0);
							btnaccept.setEnabled(false);
							btnreject.setText(R.string.newalarmbreak_button);
						}

					}
					else {
						int simState=((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
						if (isSimpleAlarmMode == true) {
							btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);
							btnaccept.setText(R.string.newalarmaccept_button_simple_remove);
						}
						else {
							if (simState == TelephonyManager.SIM_STATE_READY) {		 	
								btnaccept.setText(R.string.newalarmcall_button);
								btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call, 0, 0, 0);
								btnaccept.setEnabled(true);
								btnreject.setText(R.string.newalarmbreak_button);
							}
							else {
								btnaccept.setText(R.string.newalarmcall_button);
								btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call2, 0, 0, 0);
								btnaccept.setEnabled(false);
								btnreject.setText(R.string.newalarmbreak_button);
							}
						}		
					}
				}
				else {
					// New alarm
					pState = STATE.NEWALARM;
					// A queued alarm shows the blinking pending icon at once, as a SHOW_PENDING
					// event would, and sets isnewalarm so the 30 s timeout can start once this
					// alarm is accepted.
					if (isQueuedAlarm == true){
						isnewalarm = true;
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						hShowNewAlarm.postDelayed(rShowNewAlarm, 10);
						newalarm.setVisibility(View.VISIBLE);
						// Send event to Alertbox
						alertbox_pending_newalarm.setAction("com.renraro.swanmobile.PENDING_NEWALARM_STATUS");;
						alertbox_pending_newalarm.putExtra("Alarm_Update", AlarmHandler.AlarmVisibility.SHOW_PENDING.toString());
						sendBroadcast(alertbox_pending_newalarm);
					}
					// Play an aknowledge alarm sound if enabled
					if (amsg.Flags[1] == true) {	
						if (isSimpleAlarmMode == true) {
							// In simple mode the sound runs until 2 s before Remaining_Time ends:
							// Remaining_Time 10 stops it after 8000 ms, and with Remaining_Time 2
							// or less nothing plays.
							if (amsg.Remaining_Time > 2) {
								if (amsg.Flags[9] == true) {
									// High priority alarms
									if (amsg.Alarm_Type == AlarmTypes.PATIENT_CALL_ACK) {
										// With Flags[9] a PATIENT_CALL_ACK alarm is accepted
										// without a tap. The remote acknowledge sound plays,
										// AUTO_ACCEPTED is reported and the state becomes
										// ACCEPTED.
										AlarmDetailTab.this.PlayRemoteAcknowledgeAlarmNotification();	
										btnaccept.setText(R.string.newalarmaccept_button_simple);
										//Start timeout runnable for new alarms
										hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
										// The timeout starts only when a pending alarm is already
										// shown, which at this point means a queued alarm.
										if (isnewalarm == true && isTimeOutRunning == false) {
											isTimeOutRunning = true;
											hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
											hNewAlarmTimeout.postDelayed(rNewAlarmTimeout, ALARM_TIMEOUT);
										}
										pState = STATE.ACCEPTED;
										amsg.Status = AlarmStatus.AUTO_ACCEPTED;
										alarm_response.putExtra("Alarm_Response", amsg);
										sendBroadcast(alarm_response);
										if (LogService.LOG_DEBUG) {
											LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm accepted by remote user");
										}
									}
									else {
										// These types loop their sound. A type with no matching
										// line plays nothing, yet the ramp and stop timer below
										// still start.
										if (amsg.Alarm_Type == AlarmTypes.ASSAULT) {AlarmDetailTab.this.playnotification(R.raw.high_alarm,true);}
										if (amsg.Alarm_Type == AlarmTypes.FIRE) {AlarmDetailTab.this.playnotification(R.raw.high_alarm,true);}
										if (amsg.Alarm_Type == AlarmTypes.HEART_ATTACK) {AlarmDetailTab.this.playnotification(R.raw.heart_attack,true);}
										// The ramp raises the stream from the 0 that
										// playnotification sets for looping sounds.
										volume_step = 0;
										sound_active = true;
										hSoundtime.removeCallbacks(rSoundTime);
										hSoundtime.postDelayed(rSoundTime, (amsg.Remaining_Time - 2)*1000);
										hSoundVolume.removeCallbacks(rSoundVolume);
										hSoundVolume.postDelayed(rSoundVolume, 100);
									}	
								}	
								else {
									// Standard alarms
									if (amsg.Alarm_Type == AlarmTypes.DEFAULT) {AlarmDetailTab.this.playnotification(R.raw.alarm,true);}
									if (amsg.Alarm_Type == AlarmTypes.UNKNOWN) {AlarmDetailTab.this.playnotification(R.raw.alarm,true);}
									// REMOTE_ACKNOWLEDGE plays once at 75% volume, but the ramp
									// below then sets the stream level step by step from 1.
									if (amsg.Alarm_Type == AlarmTypes.REMOTE_ACKNOWLEDGE) {AlarmDetailTab.this.playnotification(R.raw.remoteack,false);}
									if (amsg.Alarm_Type == AlarmTypes.INFO_TECH) {AlarmDetailTab.this.playnotification(R.raw.technical,true);}
									if (amsg.Alarm_Type == AlarmTypes.BATTERY) {AlarmDetailTab.this.playnotification(R.raw.technical,true);}
									if (amsg.Alarm_Type == AlarmTypes.PRESENCE) {AlarmDetailTab.this.playnotification(R.raw.alarm,true);}
									if (amsg.Alarm_Type == AlarmTypes.PATIENT_CALL) {AlarmDetailTab.this.playnotification(R.raw.alarm,true);}
									if (amsg.Alarm_Type == AlarmTypes.ASSISTANCE_CALL) {
										// PREF_ASSISTANCE_CHK_BOX selects the emergency sound for
										// assistance calls instead of the standard alarm sound.
										if (prefs.getBoolean("PREF_ASSISTANCE_CHK_BOX", false)) {
											AlarmDetailTab.this.playnotification(R.raw.emergency,true);
										} 
										else {
											AlarmDetailTab.this.playnotification(R.raw.alarm,true);
										}
									}
									if (amsg.Alarm_Type == AlarmTypes.DEMENTIA) {AlarmDetailTab.this.playnotification(R.raw.dementia,true);}
									if (amsg.Alarm_Type == AlarmTypes.EMERGENCY) {AlarmDetailTab.this.playnotification(R.raw.emergency,true);}

									volume_step = 0;
									sound_active = true;
									hSoundtime.removeCallbacks(rSoundTime);
									hSoundtime.postDelayed(rSoundTime, (amsg.Remaining_Time - 2)*1000);
									hSoundVolume.removeCallbacks(rSoundVolume);
									hSoundVolume.postDelayed(rSoundVolume, 100);
								}
								if (LogService.LOG_DEBUG) {
									LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Soundtime: " + Integer.toString(amsg.SoundTime));
								}
							}
						}
						else {
							// Sound is played up to [amsg.SoundTime] seconds
							if (amsg.Remaining_Time > amsg.SoundTime) {
								// Outside simple mode the sound is capped at SoundTime seconds.
								// With SoundTime 5 and Remaining_Time 10 it stops after 5000 ms.
								// With Remaining_Time 4 the next branch stops it after 2000 ms,
								// and at 2 or less nothing plays.
								if (amsg.Flags[9] == true) {
									// High priority alarms
									if (amsg.Alarm_Type == AlarmTypes.PATIENT_CALL_ACK) {
										AlarmDetailTab.this.PlayRemoteAcknowledgeAlarmNotification();	
										btnaccept.setText(R.string.newalarmaccept_button_simple);
										//Start timeout runnable for new alarms
										hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
										if (isnewalarm == true && isTimeOutRunning == false) {
											isTimeOutRunning = true;
											hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
											hNewAlarmTimeout.postDelayed(rNewAlarmTimeout, ALARM_TIMEOUT);
										}
										pState = STATE.ACCEPTED;
										amsg.Status = AlarmStatus.AUTO_ACCEPTED;
										alarm_response.putExtra("Alarm_Response", amsg);
										sendBroadcast(alarm_response);
										if (LogService.LOG_DEBUG) {
											LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm accepted by remote user");
										}
									}
									else {
										if (amsg.Alarm_Type == AlarmTypes.ASSAULT) {AlarmDetailTab.this.playnotification(R.raw.high_alarm,true);}
										if (amsg.Alarm_Type == AlarmTypes.FIRE) {AlarmDetailTab.this.playnotification(R.raw.high_alarm,true);}
										if (amsg.Alarm_Type == AlarmTypes.HEART_ATTACK) {AlarmDetailTab.this.playnotification(R.raw.heart_attack,true);}

										volume_step = 0;
										sound_active = true;
										hSoundtime.removeCallbacks(rSoundTime);
										hSoundtime.postDelayed(rSoundTime, amsg.SoundTime*1000);
										hSoundVolume.removeCallbacks(rSoundVolume);
										hSoundVolume.postDelayed(rSoundVolume, 100);
									}
								}
								else {
									if (amsg.Alarm_Type == AlarmTypes.DEFAULT) {AlarmDetailTab.this.playnotification(R.raw.alarm,true);}
									if (amsg.Alarm_Type == AlarmTypes.UNKNOWN) {AlarmDetailTab.this.playnotification(R.raw.alarm,true);}
									if (amsg.Alarm_Type == AlarmTypes.REMOTE_ACKNOWLEDGE) {AlarmDetailTab.this.playnotification(R.raw.remoteack,false);}
									if (amsg.Alarm_Type == AlarmTypes.INFO_TECH) {AlarmDetailTab.this.playnotification(R.raw.technical,true);}
									if (amsg.Alarm_Type == AlarmTypes.BATTERY) {AlarmDetailTab.this.playnotification(R.raw.technical,true);}
									if (amsg.Alarm_Type == AlarmTypes.PRESENCE) {AlarmDetailTab.this.playnotification(R.raw.alarm,true);}
									if (amsg.Alarm_Type == AlarmTypes.PATIENT_CALL) {AlarmDetailTab.this.playnotification(R.raw.alarm,true);}
									if (amsg.Alarm_Type == AlarmTypes.ASSISTANCE_CALL) {
										if (prefs.getBoolean("PREF_ASSISTANCE_CHK_BOX", false)) {
											AlarmDetailTab.this.playnotification(R.raw.emergency,true);
										} 
										else {
											AlarmDetailTab.this.playnotification(R.raw.alarm,true);
										}
									}
									if (amsg.Alarm_Type == AlarmTypes.DEMENTIA) {AlarmDetailTab.this.playnotification(R.raw.dementia,true);}
									if (amsg.Alarm_Type == AlarmTypes.EMERGENCY) {AlarmDetailTab.this.playnotification(R.raw.emergency,true);}

									volume_step = 0;
									sound_active = true;
									hSoundtime.removeCallbacks(rSoundTime);
									hSoundtime.postDelayed(rSoundTime, amsg.SoundTime*1000);
									hSoundVolume.removeCallbacks(rSoundVolume);
									hSoundVolume.postDelayed(rSoundVolume, 100);
								}
								if (LogService.LOG_DEBUG) {
									LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Soundtime: " + Integer.toString(amsg.SoundTime));
								}
							}
							// Sound is played until the [amsg.Remaining_Time] has expired
							else if (amsg.Remaining_Time > 2) {
								if (amsg.Flags[9] == true) {
									// High priority alarms
									if (amsg.Alarm_Type == AlarmTypes.PATIENT_CALL_ACK) {
										AlarmDetailTab.this.PlayRemoteAcknowledgeAlarmNotification();	
										btnaccept.setText(R.string.newalarmaccept_button_simple);
										//Start timeout runnable for new alarms
										hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
										if (isnewalarm == true && isTimeOutRunning == false) {
											isTimeOutRunning = true;
											hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
											hNewAlarmTimeout.postDelayed(rNewAlarmTimeout, ALARM_TIMEOUT);
										}
										pState = STATE.ACCEPTED;
										amsg.Status = AlarmStatus.AUTO_ACCEPTED;
										alarm_response.putExtra("Alarm_Response", amsg);
										sendBroadcast(alarm_response);
										if (LogService.LOG_DEBUG) {
											LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm accepted by remote user");
										}
									}
									else {
										if (amsg.Alarm_Type == AlarmTypes.ASSAULT) {AlarmDetailTab.this.playnotification(R.raw.high_alarm,true);}
										if (amsg.Alarm_Type == AlarmTypes.FIRE) {AlarmDetailTab.this.playnotification(R.raw.high_alarm,true);}
										if (amsg.Alarm_Type == AlarmTypes.HEART_ATTACK) {AlarmDetailTab.this.playnotification(R.raw.heart_attack,true);}
									}
								}
								else {
									if (amsg.Alarm_Type == AlarmTypes.DEFAULT) {AlarmDetailTab.this.playnotification(R.raw.alarm,true);}
									if (amsg.Alarm_Type == AlarmTypes.UNKNOWN) {AlarmDetailTab.this.playnotification(R.raw.alarm,true);}
									if (amsg.Alarm_Type == AlarmTypes.REMOTE_ACKNOWLEDGE) {AlarmDetailTab.this.playnotification(R.raw.remoteack,false);}
									if (amsg.Alarm_Type == AlarmTypes.INFO_TECH) {AlarmDetailTab.this.playnotification(R.raw.technical,true);}
									if (amsg.Alarm_Type == AlarmTypes.BATTERY) {AlarmDetailTab.this.playnotification(R.raw.technical,true);}
									if (amsg.Alarm_Type == AlarmTypes.PRESENCE) {AlarmDetailTab.this.playnotification(R.raw.alarm,true);}
									if (amsg.Alarm_Type == AlarmTypes.PATIENT_CALL) {AlarmDetailTab.this.playnotification(R.raw.alarm,true);}
									if (amsg.Alarm_Type == AlarmTypes.ASSISTANCE_CALL) {
										if (prefs.getBoolean("PREF_ASSISTANCE_CHK_BOX", false)) {
											AlarmDetailTab.this.playnotification(R.raw.emergency,true);
										} 
										else {
											AlarmDetailTab.this.playnotification(R.raw.alarm,true);
										}
									}
									if (amsg.Alarm_Type == AlarmTypes.DEMENTIA) {AlarmDetailTab.this.playnotification(R.raw.dementia,true);}
									if (amsg.Alarm_Type == AlarmTypes.EMERGENCY) {AlarmDetailTab.this.playnotification(R.raw.emergency,true);}
								}
								// In this branch the ramp and stop timer start for every type
								// after the sound choice, including the auto-accepted
								// PATIENT_CALL_ACK case, which then also sets sound_active.
								volume_step = 0;
								sound_active = true;
								hSoundtime.removeCallbacks(rSoundTime);
								hSoundtime.postDelayed(rSoundTime, (amsg.Remaining_Time - 2)*1000);
								hSoundVolume.removeCallbacks(rSoundVolume);
								hSoundVolume.postDelayed(rSoundVolume, 100);
								if (LogService.LOG_DEBUG) {
									LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Soundtime: " + Integer.toString(amsg.SoundTime));
								}
							}
						}
					}
				}
			}
			else {
				// With Flags[4] true the alarm opens straight in ACCEPTED state with no sound or
				// vibration. In simple mode the accept button keeps its plain accept text rather
				// than the remove text used above.
				pState = STATE.ACCEPTED;
				if (amsg.ClientPhoneNumber.length() == 0) {
					if (isSimpleAlarmMode == true) {
						btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);
						btnaccept.setText(R.string.newalarmaccept_button_simple);
					}
					else {
						btnaccept.setText(R.string.newalarmcall_button);
						btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call2, 0, 0, 0);
						btnaccept.setEnabled(false);
						btnreject.setText(R.string.newalarmbreak_button);
					}

				}
				else {
					int simState=((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
					if (isSimpleAlarmMode == true) {
						btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);
						btnaccept.setText(R.string.newalarmaccept_button_simple);
					}
					else {
						if (simState == TelephonyManager.SIM_STATE_READY) {		 	
							btnaccept.setText(R.string.newalarmcall_button);
							btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call, 0, 0, 0);
							btnaccept.setEnabled(true);
							btnreject.setText(R.string.newalarmbreak_button);
						}
						else {
							btnaccept.setText(R.string.newalarmcall_button);
							btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call2, 0, 0, 0);
							btnaccept.setEnabled(false);
							btnreject.setText(R.string.newalarmbreak_button);
						}
					}		
				}	
			}
			// Set the TextView fields for the current alarm message
			tName = (TextView) findViewById(R.id.newalarmname_text);
			tAddress = (TextView) findViewById(R.id.newalarmaddress_text);
			tDetails = (TextView) findViewById(R.id.newalarmdetails_text);
			tPhone = (TextView) findViewById(R.id.newalarmphone_text);

			tName.setText(amsg.Name);
			tAddress.setText(amsg.Address);
			tDetails.setText(amsg.Details);
			// ClientPhoneNumber_UI is only displayed; dialling and the button checks use
			// ClientPhoneNumber.
			tPhone.setText(amsg.ClientPhoneNumber_UI);
			// With PREF_NAVIGATION_CHK_BOX set, the address turns into a blue underlined link that
			// opens a navigation intent.
			if (prefs.getBoolean("PREF_NAVIGATION_CHK_BOX", false)) {	
				tAddress.setOnClickListener(this); 
				tAddress.setTextColor(getResources().getColor(R.color.blue));
				// Captured before the underline span is applied, so the URI is built from the
				// plain text.
				sGoogleAddress = (String) tAddress.getText();
				SpannableString str = new SpannableString(sGoogleAddress);
				str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
				tAddress.setText(str);
				// The touch listener returns true for every event and so consumes it; the click
				// listener set above never fires. Navigation starts on finger up, and a missing
				// navigation app is only logged.
				tAddress.setOnTouchListener(new OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event) 
					{
						if (event.getAction() == MotionEvent.ACTION_DOWN) 
						{
							tAddress.setTypeface(Typeface.DEFAULT_BOLD);

						}
						if (event.getAction() == MotionEvent.ACTION_UP) 
						{
							pVibrator.vibrate(40);
							tAddress.setTypeface(Typeface.DEFAULT);
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+ sGoogleAddress));
							try {
								startActivity(intent);
							}
							catch (ActivityNotFoundException exc) {
								LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Navigation failed: " + exc.getMessage());
							}
						}
						return true;
					}
				});	    
			}
			else
			{
				tAddress.setTextColor(getResources().getColor(R.color.black1));
			}

		}
		else {
			// Without an alarm message the screen closes at once.
			endActivity();
		}
	}

	/**
	 * Resets an interrupted calling state and acquires the vibrator
	 */

	@Override
	public void onResume() {

		// onActivityResult runs before onResume, so the dial-back info result has already been
		// handled in CALLING state when this resets it to ACCEPTED. Coming back from the dialler
		// also lands in ACCEPTED.
		if (pState == STATE.CALLING) {
			pState = STATE.ACCEPTED;
		}

		// pVibrator is first set here. Code that vibrates relies on at least one onResume having
		// run, and the rVibrate post from onCreate runs later on the main thread.
		pVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE); 
		pVibrator.vibrate(40);
		super.onResume();
	}

	/**
	 * Save all appropriate state here
	 */
	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
	}

	/**
	 * Cleanup for stopping the sound, unregistering the broadcast receiver and removing all remaining runnables
	 */

	@Override
	public void onDestroy() {
		if (LogService.LOG_DEBUG) {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmDetailTab onDestroy called");
		}

		if (pMediaPlayer != null) {
			if (LogService.LOG_DEBUG) {
				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmDetailTab wait for pMediaPlayer to finish");
			}
			// With finish_flag set, the main thread spins until a non-looping sound, such as the
			// removal sound, has played to its end; a looping sound is stopped at once.
			if (finish_flag == true) {
				// Wait for fininshing beep!
				while(pMediaPlayer.isPlaying() && !pMediaPlayer.isLooping()){
				}
			}
		}
		// StopMediaPlayer uses audioManager, so it must run before audioManager is cleared below;
		// it also restores volume_org.
		AlarmDetailTab.this.StopMediaPlayer();

		sound_active = false;
		hSoundtime.removeCallbacks(rSoundTime);
		hSoundVolume.removeCallbacks(rSoundVolume);
		hShowNewAlarm.removeCallbacks(rShowNewAlarm);
		hVibrate.removeCallbacks(rVibrate);
		this.unregisterReceiver(this.broadcastReceiver);
		audioManager = null;
		// Final report from this screen: REMOTE_ACCEPTED is kept, and every other status becomes
		// OFF_UI.
		if (amsg.Status != AlarmStatus.REMOTE_ACCEPTED) {
			amsg.Status = AlarmStatus.OFF_UI;
		}
		alarm_response.putExtra("Alarm_Response", amsg);
		sendBroadcast(alarm_response);
		if (LogService.LOG_DEBUG) {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmDetailTab destroyed");
		}
		super.onDestroy();
	}


	/**
	 * This callback is activated after an dialog is closed.
	 * It gets the return code from the dialog and acts in a suitable manner.
	 * 
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Alertbox results arrive as ordinals of Alertbox.ReturnCode, and pState tells which
		// dialog was open. NEWALARM means the reject confirmation, CALLING the 5 s dial-back info
		// box, and ACCEPTED the terminate confirmation.
		switch(pState) {
		case NEWALARM: {
			// Confirming the reject dialog rejects the alarm: the sound and its stop timer end,
			// REJECTED is reported and the screen closes.
			if (resultCode == Alertbox.ReturnCode.ACCEPTED.ordinal()) {
				if (LogService.LOG_DEBUG) {
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alertbox result returned ok");
				}
				StopMediaPlayer();
				pVibrator.vibrate(40);
				sound_active = false;
				hSoundtime.removeCallbacks(rSoundTime);
				pState = STATE.REJECTED;
				amsg.Status = AlarmStatus.REJECTED;
				alarm_response.putExtra("Alarm_Response", amsg);
				sendBroadcast(alarm_response);

				if (LogService.LOG_DEBUG) {
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm rejected by user");
				}
				endActivity();
			}

			if (resultCode == Alertbox.ReturnCode.REJECTED.ordinal()) {
				if (LogService.LOG_DEBUG) {
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alertbox result returned canceled");
				}
			}

			if (resultCode == Alertbox.ReturnCode.TIMEDOUT.ordinal()) {
				if (LogService.LOG_DEBUG) {
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alertbox result returned timedout");
				}
			}

			break;
		}

		case CALLING: { 
			// The info box has no buttons and a 5 s show time, so its timeout is the path that
			// opens the dialler with the client number. ACTION_DIAL only fills in the number; the
			// user still places the call.
			if (resultCode == Alertbox.ReturnCode.TIMEDOUT.ordinal()) {
				if (LogService.LOG_DEBUG) {
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alertbox result returned timedout");
				}
				try {
					Intent call_intent = new Intent(Intent.ACTION_DIAL);
					call_intent.setData(Uri.parse("tel:" + amsg.ClientPhoneNumber));
					try {
						startActivity(call_intent);
						if (LogService.LOG_DEBUG) {
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Calling progressing ...");
						}
					}
					catch (java.lang.SecurityException exc) {
						if (LogService.LOG_DEBUG) {
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Calling failed due to missing permission");	
						}						
					}
				}
				catch (ActivityNotFoundException exc) {
					LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Call failed: " + exc.getMessage());
				}
			}

			break;
		}

		case ACCEPTED: {
			// Confirming the terminate dialog cancels the pending timeout, reports FINISHED and
			// closes the screen.
			if (resultCode == Alertbox.ReturnCode.ACCEPTED.ordinal()) {
				if (LogService.LOG_DEBUG) {
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alertbox result returned ok");
				}
				hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
				pVibrator.vibrate(40);
				amsg.Status = AlarmStatus.FINISHED;
				alarm_response.putExtra("Alarm_Response", amsg);
				sendBroadcast(alarm_response);
				endActivity();	
			}

			if (resultCode == Alertbox.ReturnCode.REJECTED.ordinal()) {
				if (LogService.LOG_DEBUG) {
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alertbox result returned canceled");
				}
			}

			if (resultCode == Alertbox.ReturnCode.TIMEDOUT.ordinal()) {
				if (LogService.LOG_DEBUG) {
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alertbox result returned timedout");
				}
			}

			break;
		}

		case REJECTED: {
			break;
		}

		case TIMEDOUT: {
			break;
		}

		case CALLED: {
			break;
		}

		default: {
			break;
		}
		} 
	}


	/**
	 * Click event handler for the accept button and the reject button. 
	 * -	The Accept button accepts the new alarm and initiates a call to the person who has raised the alarm, depending on the shared preference setting
	 * -	The Reject button rejects either the new alarm or terminates an already accepted alarm
	 */

	@Override
	public void onClick(View v) {
		// Reject and accept act according to pState. Address and phone clicks do nothing here,
		// because address navigation is handled by its touch listener.
		switch (v.getId()) {	

		// Navigation to the address is handled by the touch listener of the address field
		case R.id.newalarmaddress_text:
			break;

			// Click event handler for the reject button. Asks the user to confirm rejecting the new alarm
			// or terminating an already accepted alarm. 
		case R.id.newalarm_rejectbutton: {

			// Reject opens a confirmation Alertbox with request code 1234, and its result returns
			// through onActivityResult. Nothing changes until the user confirms.
			switch(pState) {
			case NEWALARM: {
				pVibrator.vibrate(40);
				b = new Bundle();
				b.putInt("Alert_Icon", R.drawable.alert);
				b.putString("Alert_Text", getString(R.string.newalarm_alert_reject_text));
				b.putString("Alert_Accept_Button_Text", getString(R.string.newalarm_alert_accept_btn_text));
				b.putString("Alert_Reject_Button_Text", getString(R.string.newalarm_alert_reject_btn_text));
				b.putBoolean("Alert_Accept_Vibrate", false);
				b.putBoolean("Alert_Reject_Vibrate", false);
				// Show time 0 with visible buttons, unlike the dial-back info box, which uses 5
				// with hidden buttons.
				b.putInt("Alert_ShowTime", 0);
				b.putBoolean("Alert_HideButtons", false);
				// Tells the dialog whether a pending alarm exists, as the 2 or 0 from
				// getNewAlarmStatus.
				b.putInt("Alert_NewAlarm", getNewAlarmStatus());
				alert_intent = new Intent(AlarmDetailTab.this, Alertbox.class);
				alert_intent.putExtra("alertMessage", b);
				AlarmDetailTab.this.startActivityForResult(alert_intent, 1234);
				break;
			}

			case ACCEPTED: {
				// Do not proceed if the alarm has expired
				pVibrator.vibrate(40);
				// With Flags[4] set the screen closes without a dialog or a FINISHED report, so
				// onDestroy reports OFF_UI.
				if (amsg.Flags[4] == false) {
					b = new Bundle();
					b.putInt("Alert_Icon", R.drawable.alert);
					b.putString("Alert_Text", getString(R.string.newalarm_alert_terminate_text));
					b.putString("Alert_Accept_Button_Text", getString(R.string.newalarm_alert_accept_btn_text));
					b.putString("Alert_Reject_Button_Text", getString(R.string.newalarm_alert_reject_btn_text));
					b.putBoolean("Alert_Accept_Vibrate", false);
					b.putBoolean("Alert_Reject_Vibrate", false);
					b.putInt("Alert_ShowTime", 0);
					b.putBoolean("Alert_HideButtons", false);
					b.putInt("Alert_NewAlarm", getNewAlarmStatus());
					alert_intent = new Intent(AlarmDetailTab.this, Alertbox.class);
					alert_intent.putExtra("alertMessage", b);
					AlarmDetailTab.this.startActivityForResult(alert_intent, 1234);
				}
				else {
					endActivity();
				}
				break;
			}

			case CALLING: {				
				// Do not proceed if the alarm has expired
				pVibrator.vibrate(40);
				if (amsg.Flags[4] == false) {		
					b = new Bundle();
					b.putInt("Alert_Icon", R.drawable.alert);
					b.putString("Alert_Text", getString(R.string.newalarm_alert_terminate_text));
					b.putString("Alert_Accept_Button_Text", getString(R.string.newalarm_alert_accept_btn_text));
					b.putString("Alert_Reject_Button_Text", getString(R.string.newalarm_alert_reject_btn_text));
					b.putBoolean("Alert_Accept_Vibrate", false);
					b.putBoolean("Alert_Reject_Vibrate", false);
					b.putInt("Alert_ShowTime", 0);
					b.putBoolean("Alert_HideButtons", false);
					b.putInt("Alert_NewAlarm", getNewAlarmStatus());
					alert_intent = new Intent(AlarmDetailTab.this, Alertbox.class);
					alert_intent.putExtra("alertMessage", b);
					AlarmDetailTab.this.startActivityForResult(alert_intent, 1234);
				}
				else {
					endActivity();
				}
				break;
			}

			// After a call, reject finishes without confirmation; FINISHED is reported only when
			// Flags[4] is false.
			case CONNECTED:
			case CALLED: {				
				// Do not proceed if the alarm has expired
				pVibrator.vibrate(40);
				if (amsg.Flags[4] == false) {						
					amsg.Status = AlarmStatus.FINISHED;
					alarm_response.putExtra("Alarm_Response", amsg);
					sendBroadcast(alarm_response);
					endActivity();
				}
				else {
					endActivity();
				}
				break;
			}

			default: {
				break;
			}
			}

			break;
		}

		// Click event handler for the accept button. In simple alarm mode the accepted alarm will be closed.
		// Otherwise the user is asked whether he wants to call the person who has raised the alarm, 
		// depending on the shared preference setting   		

		case R.id.newalarm_acceptbutton: {

			switch(pState) {
			case NEWALARM: {
				// In simple alarm mode the alarm is only accepted
				if (isSimpleAlarmMode == true) {
					// Simple-mode accept stops the sound and vibration, reports ACCEPTED and keeps
					// the screen open, so a second tap on the same button finishes the alarm.
					StopMediaPlayer();
					hVibrate.removeCallbacks(rVibrate);
					sound_active = false;
					pVibrator.vibrate(40);
					btnaccept.setText(R.string.newalarmaccept_button_simple_remove);

					// Start timeout runnable for new alarms
					hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
					// With a pending alarm shown and no timeout running, the 30 s timeout starts
					// at this tap.
					if (isnewalarm == true && isTimeOutRunning == false) {
						isTimeOutRunning = true;
						hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
						hNewAlarmTimeout.postDelayed(rNewAlarmTimeout, ALARM_TIMEOUT);
					}
					pState = STATE.ACCEPTED;
					amsg.Status = AlarmStatus.ACCEPTED;
					alarm_response.putExtra("Alarm_Response", amsg);
					sendBroadcast(alarm_response);
					if (LogService.LOG_DEBUG) {
						LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm accepted by user");
					}
				}
				else {
					//Start timeout runnable for new alarms
					hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);

					if (isnewalarm == true && isTimeOutRunning == false) {
						isTimeOutRunning = true;
						hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
						hNewAlarmTimeout.postDelayed(rNewAlarmTimeout, ALARM_TIMEOUT);
					}					

					StopMediaPlayer();
					hVibrate.removeCallbacks(rVibrate);
					sound_active = false;

					pVibrator.vibrate(40);

					// Change UI to active state
					pState = STATE.ACCEPTED;
					// ACCEPTED is always reported first. When no call is possible, a FINISHED
					// report follows at once and the screen closes.
					amsg.Status = AlarmStatus.ACCEPTED;
					alarm_response.putExtra("Alarm_Response", amsg);
					sendBroadcast(alarm_response);
					if (LogService.LOG_DEBUG) {
						LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Alarm accepted by user");
					}

					// Check whether we are ready to make a call, otherwise finish the alarm
					if (amsg.ClientPhoneNumber.length() == 0) {
						amsg.Status = AlarmStatus.FINISHED;
						alarm_response.putExtra("Alarm_Response", amsg);
						sendBroadcast(alarm_response);
						endActivity();
					}
					else {
						// Check if we are ready to call
						int simState=((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
						// With a ready SIM the screen stays open in ACCEPTED state, and the
						// buttons become call and break.
						if ( simState == TelephonyManager.SIM_STATE_READY ) {
							btnaccept.setText(R.string.newalarmcall_button);
							btnreject.setText(R.string.newalarmbreak_button);
							btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call, 0, 0, 0);
						}
						else {
							amsg.Status = AlarmStatus.FINISHED;
							alarm_response.putExtra("Alarm_Response", amsg);
							sendBroadcast(alarm_response);
							endActivity();
						}
					}
				}
				break;
			}

			// Taps during CALLING are ignored until onResume returns the state to ACCEPTED.
			case CALLING: {
				break;
			}

			// A further accept tap: simple mode finishes the alarm. Otherwise it starts the
			// dial-back, and CALLED allows dialling again after a finished call.
			case ACCEPTED:
			case CALLED: {
				// Check if we are in simple alarm mode. If so terminate this alarm
				if (isSimpleAlarmMode == true) {
					pVibrator.vibrate(40);
					hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
					amsg.Status = AlarmStatus.FINISHED;
					alarm_response.putExtra("Alarm_Response", amsg);
					sendBroadcast(alarm_response);
					endActivity();
				}
				else {
					// Cancel the timeout runnable for new alarms
					hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
					pVibrator.vibrate(40);
					// CALLING holds until onResume, so the info box result is read in
					// onActivityResult while the state is still CALLING.
					pState = STATE.CALLING;
					// PREF_SHOW_INFO_DIALBACK_CHK_BOX defaults to true, so the info box appears
					// unless it is turned off; without it the dialler opens at once.
					if (prefs.getBoolean("PREF_SHOW_INFO_DIALBACK_CHK_BOX", true)) { 
						b = new Bundle();
						b.putInt("Alert_Icon", R.drawable.alert);
						// The text names the client and CancelCode; when ExtendCode is not empty,
						// a second sentence with ExtendCode is appended.
						if (amsg.ExtendCode.equals("")) {
							b.putString("Alert_Text", this.getString(R.string.newalarm_dialup_info_text) +" "+tName.getText()+"\n\n"+this.getString(R.string.newalarm_dialup_info_text1)+" "+amsg.CancelCode+" "+this.getString(R.string.newalarm_dialup_info_text2));
						}
						else {
							b.putString("Alert_Text", this.getString(R.string.newalarm_dialup_info_text) +" "+tName.getText()+"\n\n"+this.getString(R.string.newalarm_dialup_info_text1)+" "+amsg.CancelCode+" "+this.getString(R.string.newalarm_dialup_info_text2)+this.getString(R.string.newalarm_dialup_info_text1)+" "+amsg.ExtendCode+" "+this.getString(R.string.newalarm_dialup_info_text3));
						}
						b.putString("Alert_Accept_Button_Text", getString(R.string.newalarm_alert_accept_btn_text));
						b.putString("Alert_Reject_Button_Text", getString(R.string.newalarm_alert_reject_btn_text));
						b.putBoolean("Alert_Accept_Vibrate", false);
						b.putBoolean("Alert_Reject_Vibrate", false);
						b.putInt("Alert_ShowTime", 5);
						b.putBoolean("Alert_HideButtons", true);
						b.putInt("Alert_NewAlarm", getNewAlarmStatus());
						alert_intent = new Intent(AlarmDetailTab.this, Alertbox.class);
						alert_intent.putExtra("alertMessage", b);
						AlarmDetailTab.this.startActivityForResult(alert_intent, 1234);
					}
					else 
					{
						try {
							Intent call_intent = new Intent(Intent.ACTION_DIAL);
							call_intent.setData(Uri.parse("tel:" + amsg.ClientPhoneNumber));
							try {
								startActivity(call_intent);
								if (LogService.LOG_DEBUG) {
									LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Calling progressing ...");
								}
							}
							catch (java.lang.SecurityException exc) {
								if (LogService.LOG_DEBUG) {
									LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Calling failed due to missing permission");	
								}
							}
						}
						catch (ActivityNotFoundException exc) {
							LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Call failed: " + exc.getMessage());
						}
					}
				}
				break;
			}

			default: {
				break;
			}
			}

			break;

		}	

		case R.id.newalarmphone_text: {
			break;
		}	

		default: {
			break;
		}
		} 
	}	

	/**
	 * Play remote acknowledge notification
	 */
	private void PlayRemoteAcknowledgeAlarmNotification() {
		playnotification(R.raw.remoteack,false);
	}

	/**
	 * Play snotification for repeated alarm
	 */
	private void PlayRepeatedAlarmNotification() {
		playnotification(R.raw.alarm1,false);
	}

	/**
	 * Play notification for a new pending alarm
	 */
	private void PlayNewAlarmNotification() {
		// Non-looping, so outside a call it plays at 75% of the maximum volume and releases any
		// looping alarm sound that was playing.
		playnotification(R.raw.alarm2,false);
	}

	/**
	 * Play notification for removing a pending new alarm with a notification sound
	 */
	private void PlayRemoveAlarmNotification() {
		playnotification(R.raw.reject1,false);
	}

	/**
	 * Back does nothing, so the screen ends only through its buttons, a timeout or a broadcast.
	 */
	@Override 
	/**
	 * Disable back button 
	 */
	public void onBackPressed() {}

	/**
	 * Returns the status of a new alarm for the alert box
	 * 
	 * @return Status: New Alarm = 2; No Alarm = 0
	 */
	private int getNewAlarmStatus() {
		// Returns 0 when no pending alarm is shown and 2 otherwise; sound_active does not change
		// the result.
		if (isnewalarm == true && sound_active == false) {return 2;}	
		if (isnewalarm == true && sound_active == true) {return 2;}
		if (isnewalarm == false) {return 0;}	
		return 2;
	}

	/**
	 * Terminates the activity 
	 */
	private void endActivity() {
		// Cancels every timer except the volume ramp, which StopMediaPlayer or onDestroy removes.
		// finishActivity(1234) closes any Alertbox opened with that request code, and finish()
		// only schedules destruction, so code after a call still runs.
		hVibrate.removeCallbacks(rVibrate);
		hShowNewAlarm.removeCallbacks(rShowNewAlarm);
		hSoundtime.removeCallbacks(rSoundTime);
		hNewAlarmTimeout.removeCallbacks(rNewAlarmTimeout);
		this.finishActivity(1234);
		this.finish();
	}	

	/**
	 * Stops the mediaplayer and restores the prior sound volumnes 
	 */
	private void StopMediaPlayer() {
		if (LogService.LOG_DEBUG) {
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmDetailTab alarm StopMediaPlayer called");
		}
		// A null player is accepted, so repeated calls are fine; the volume restore and timer
		// removal run every time.
		if (pMediaPlayer != null) {
			try  {
				// The completion callback is detached before stop and release; if either throws,
				// pMediaPlayer keeps its old reference.
				pMediaPlayer.setOnCompletionListener(null);
				pMediaPlayer.stop();
				pMediaPlayer.release();
				pMediaPlayer = null;
			} 
			catch (Exception exc) {
				LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error stopping MediaPlayer: " + exc.getMessage());	
			}
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_org, 0);
		hSoundtime.removeCallbacks(rSoundTime);
		hSoundVolume.removeCallbacks(rSoundVolume);
	}	

	/**
	 * Starts playing a notification sound 
	 * @param aIDResourceMedia = raw resource id
	 * @param aLooping = looping flag
	 */
	private void playnotification(int aIDResourceMedia, boolean aLooping) {
		int NewVolume;
		try {
			TelephonyManager temp_manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// During any non-idle call state the requested sound is replaced by alarm2,
			// non-looping, at 10% of the maximum; with a maximum of 15 that is (int)1.5 = 1.
			if (temp_manager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				// During a call only a short, quiet notification is played
				if (pMediaPlayer != null) {
					pMediaPlayer.setOnCompletionListener(null);
					pMediaPlayer.release();
					pMediaPlayer = null;
				}
				pMediaPlayer = MediaPlayer.create(AlarmDetailTab.this, R.raw.alarm2);
				isSoundLooping = false;
				NewVolume = (int)((float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*0.1F);
				pMediaPlayer.setLooping(false);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, NewVolume, 0);
				pMediaPlayer.start();
				pMediaPlayer.setOnCompletionListener(new OnCompletionListener()
				{
					public void onCompletion(MediaPlayer mp) 
					{
					}
				});	
			}
			else {
				// Any earlier player is released before a new one is created, so a new sound cuts
				// off the one already playing.
				if (pMediaPlayer != null) {
					pMediaPlayer.setOnCompletionListener(null);
					pMediaPlayer.release();
					pMediaPlayer = null;
				}
				pMediaPlayer = MediaPlayer.create(AlarmDetailTab.this, aIDResourceMedia);
				// Looping alarm sounds start at volume 0 and rely on rSoundVolume to raise them.
				// Single notifications play at 75% of the maximum, for example (int)(15*0.75) =
				// 11.
				if (aLooping == true) {
					isSoundLooping = true;
					pMediaPlayer.setLooping(true);
					NewVolume = 0;
					if (LogService.LOG_DEBUG) {
						LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Sound Looping enabled");
					}
				}
				else {
					isSoundLooping = false;
					NewVolume = (int)((float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*0.75F);
					pMediaPlayer.setLooping(false);
					if (LogService.LOG_DEBUG) {
						LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Sound Looping diabled");
					}
				}
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, NewVolume, 0);
				pMediaPlayer.start();
				if (LogService.LOG_DEBUG) {
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmDetailTab alarm sound pMediaPlayer started");
				}
				// Sound completed
				pMediaPlayer.setOnCompletionListener(new OnCompletionListener()
				{
					// Only logs. A looping player does not complete, so in practice this fires for
					// non-looping sounds.
					public void onCompletion(MediaPlayer mp) 
					{
						if (LogService.LOG_DEBUG) {
							LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmDetailTab alarm sound OnCompletionListener called");
						}
						if (isSoundLooping == false) {
							if (LogService.LOG_DEBUG) {
								LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmDetailTab alarm sound notification completed"); 
							}
						}	
					}
				});	
			}
		} 
		catch (Exception exc) {
			// Any failure, including a null player from MediaPlayer.create, is caught here and
			// only logged, leaving no sound.
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting MediaPlayer: " + exc.getMessage());
		}
	}
}
