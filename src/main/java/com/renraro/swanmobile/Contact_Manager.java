/*
 * Runs a bound and started service that requests a contact-person assignment, tracks the pending
 * request and records the answer. A start command carrying cmdContact leads to SendRequest.
 * SendRequest arms a timeout through Timer_Control, sends the request over the link client when IP
 * is connected, sets CONTACT_PENDING, shows the wait dialog and takes a wake lock. The answer
 * arrives as onContactPersonResponse from the link, as a CONTACT_UPDATE broadcast, or as the
 * timer's TIMER_CONTROL broadcast. All three end in updateContactPerson, which stores the name,
 * plays a sound, clears CONTACT_PENDING, hides the dialog and releases the wake lock.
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

public class Contact_Manager extends Service implements IctLinkServerSink{

	
	private AudioManager audioManager;
	private PowerManager powermanager;
	private PowerManager.WakeLock wakelock;
	private BroadcastReceiver timeout_receiver;
	private IntentFilter intentFilter;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private int volume_org;
	private MediaPlayer pMediaPlayer;
	/**
	 * True between addContactManagerEventListener and delContactManagerEventListener; SendRequest
	 * uses it to choose the IP route and the shorter timeout.
	 */
	private boolean isIPConnected;
	/**
	 * Link client handed in by the binder's getService; it stays null until a client binds that
	 * way.
	 */
	private ctClientSwanMobileService ctLinkClientService;
	
	public class contactPersonManagerBinder extends Binder {
		/**
		 * Must be called before addContactManagerEventListener, delContactManagerEventListener or
		 * an IP send, since those all go through the client stored here.
		 */
		public Contact_Manager getService(ctClientSwanMobileService Service){
			ctLinkClientService = Service;
			return Contact_Manager.this;
		}
	}
	
	private contactPersonManagerBinder binder = new contactPersonManagerBinder();
	
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
		
	@Override
	public void onCreate(){
		isIPConnected = false;
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		volume_org = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		powermanager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SwanMobile_CM");
		// Reference counted, so each acquire in SendRequest needs its own release;
		// updateContactPerson and onDestroy each release once while the lock is held.
		wakelock.setReferenceCounted(true);
		// Timer broadcasts and contact updates both arrive here; updateContactPerson ignores
		// anything that is neither a matching timeout nor a new name.
		timeout_receiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				updateContactPerson(arg0, arg1);
			}
		};
		//Intent Service setzen, um Kommandos aus dem App zu empfangen
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.renraro.swanmobile.TIMER_CONTROL");
		intentFilter.addAction("com.renraro.swanmobile.CONTACT_UPDATE");
		// From API 33 a runtime receiver must declare whether it is exported; not exported means
		// it takes only this app's broadcasts.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
			registerReceiver(timeout_receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(timeout_receiver, intentFilter);
		
		if (LogService.LOG_DEBUG){
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Contact_Manager service created");
		}
	}

	@Override
	public void onDestroy(){
		isIPConnected = false;
		if (pMediaPlayer != null) {
			pMediaPlayer.release();
			pMediaPlayer = null;
		}
		if (wakelock.isHeld()){
			wakelock.release();
			if (LogService.LOG_DEBUG){
				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Contact_Manager Wake Lock released");
			}
		}
		//Ensure deregistration when service gets destroyed
		unregisterReceiver(timeout_receiver);
		if (LogService.LOG_DEBUG){
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Contact_Manager service stopped");
		}
		super.onDestroy();
	}
	
	@Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		if (LogService.LOG_DEBUG){
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Contact_Manager service started/restarted");
		}
		Contact.COMMAND cmd;
		try {
			// A null intent on a sticky restart, or a missing or unknown cmdContact (valueOf
			// throws), ends in the catch below and is only logged.
			Bundle extras = intent.getExtras();
			if (extras != null) {
				cmd = Contact.COMMAND.valueOf(extras.getString("cmdContact"));
				if (cmd != null){
					prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String Phone = prefs.getString("settings_system_phone", "");
					String pin = prefs.getString("CONTACT_PIN", "");
					Boolean pending = prefs.getBoolean("CONTACT_PENDING", false);
					
					// Requires a configured phone and PIN and no request in flight; while
					// CONTACT_PENDING is true every new command is dropped, so only one request
					// waits at a time.
					if (!Phone.equals("") && !pending && !pin.equals("")){
						switch(cmd){
						case CONTACT_START:
							SendRequest(Phone, pin, cmd);
							break;
						case CONTACT_STOP:
							SendRequest(Phone, pin, cmd);
							break;
						default:
						}
					}
				}	
			}
		}catch (Exception e){
					LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting Contact Manager service: " + e.getMessage());
		}
			
	    // START_STICKY asks the system to recreate the service after it is killed.
	    return START_STICKY;
	 }
	
	//Server event listeners
	public void addContactManagerEventListener(IctLinkServerSource ctContactServerSource){
		// From here on SendRequest sends over the link and uses the short timeout, and this
		// service receives the link's server callbacks.
		isIPConnected = true;
		ctLinkClientService.addctClientSwanMobileServerSinkListener(this);
	}
	
	public void delContactManagerEventListener(IctLinkServerSource ctContactServerSource){
		isIPConnected = false;
		ctLinkClientService.delctClientSwanMobileServerSinkListener(this);
	}
	
	// Receive contact person information from server
	@Override
	public void onContactPersonResponse(String ackId, int status, String contactPerson){
		Intent intentEvent = new Intent();
		Context ctx = getApplicationContext();
		// Maps the server status: 0 becomes an empty name, which means stopped and is later stored
		// as the idle text. 2 becomes the error text. Any other status, e.g. 1, keeps the given
		// name. The intent then goes straight to updateContactPerson instead of being broadcast.
		contactPerson = (status == 0)?"":(status == 2)?ctx.getString(R.string.contact_get_person_error):contactPerson;
		intentEvent.putExtra("newContact", contactPerson);
		updateContactPerson(ctx, intentEvent);
	}
	
	
	private void SendRequest(String targetPhone, String targetPin, Contact.COMMAND cmd){
		// updateContactPerson treats a stopTimer extra carrying this identifier as this request's
		// timeout.
		Timer_Message stopTimer = new Timer_Message();
		
		//Timer setzen, um die Anfrage nach Ablauf abzubrechen
		stopTimer.Identifier = "OnTimeout_Contact";
		stopTimer.Preference = ("CONTACT_PENDING");
		// 15 when the link is up and 120 otherwise; the value goes to Timer_Control unchanged.
		stopTimer.Timeout = (isIPConnected)?15:120;
		
		Intent timerService = new Intent(this, Timer_Control.class);
		timerService.setAction("com.renraro.swanmobile.TIMER_CONTROL");
		timerService.putExtra("startTimer", stopTimer);
		startService(timerService);
			
		//Request is sent via IP when connected
		if (isIPConnected){
			int notification = 0;
			// START maps to notification 1 and STOP to 0; any other command keeps the initial 0.
			switch (cmd){
				case CONTACT_START: {
					notification = 1;
					break;
				}
				case CONTACT_STOP: {
					notification = 0;
					break;
				}
			}
			ctLinkClientService.onContactPersonNotification(notification, targetPin);
		}
		
		// Pending flag, dialog and wake lock are set whether or not anything went out over IP;
		// without IP the wait ends by timeout or by a CONTACT_UPDATE broadcast.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = prefs.edit();
		editor.putBoolean("CONTACT_PENDING", true);
		// commit writes synchronously, so the flag is stored before the dialog shows and before a
		// later onStartCommand reads it.
		editor.commit();
		
		Intent intentEvent = new Intent();
		intentEvent.setAction("com.renraro.swanmobile.CONTACT_CONTROL");
		intentEvent.putExtra("CshowDialog", Contact.DialogStatus.SHOW_GETCONTACT);
		sendBroadcast(intentEvent);
		
		// No timeout is given, so the lock is held until updateContactPerson or onDestroy releases
		// it.
		wakelock.acquire();
		if (LogService.LOG_DEBUG){
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Contact_Manager Wake Lock acquired");
		}
	}
	
	
	private void updateContactPerson(Context ctx, Intent intent){
		Timer_Message t = (Timer_Message)intent.getParcelableExtra("stopTimer");
		String newContact = intent.getStringExtra("newContact");
		// A timeout counts only when the identifier matches the one set in SendRequest; other
		// timers on the same action change nothing.
		boolean isTimerExecuted = (t != null && t.Identifier.equals("OnTimeout_Contact"));
		
		if(isTimerExecuted || newContact != null){
			prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			editor = prefs.edit();
			// On a timeout without a name, CONTACT_NAME keeps its previous value and only the
			// pending flag is cleared.
			if (newContact != null){
				if (newContact.equals("")){ //stop
					// An empty name is replaced by the idle text, so this path never stores an
					// empty CONTACT_NAME.
					newContact = getResources().getString(R.string.contact_person_idle);
					// A missing sound setting counts as on; only an explicit false silences the
					// notification.
					if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true)){
						playnotification(R.raw.contactstop);
					}
				}
				else if(newContact.equals(ctx.getString(R.string.contact_get_person_error))) {
					if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true)){
						playnotification(R.raw.contactstop);
					}
				}
				else{ //start
					if (prefs.getBoolean("PREF_SOUND_CHK_BOX", true)){
						playnotification(R.raw.contactstart);
					}
				}
			
				editor.putString("CONTACT_NAME", newContact);
			}
			editor.putBoolean("CONTACT_PENDING", false);
			editor.commit();
				
			Intent intentEvent = new Intent();
			intentEvent.setAction("com.renraro.swanmobile.CONTACT_CONTROL");
			intentEvent.putExtra("CshowDialog", Contact.DialogStatus.HIDE_GETCONTACT);
			sendBroadcast(intentEvent);

			if (wakelock.isHeld()){
				wakelock.release();
				if (LogService.LOG_DEBUG){
					LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Contact_Manager Wake Lock released");
				}
			}
		}
	}

	
	private void playnotification(int _resource){
		try{
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			// Final local copy shadowing the field, so the completion listener restores the volume
			// that was set just before this sound.
			final int volume_org = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			
			int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int savedVolume = prefs.getInt("PREF_VOLUME_SETTING", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			// Caps the saved volume at three quarters of the stream maximum. With max 15 and saved
			// 15, vol 1.0 becomes 0.75 and savedVolume becomes 11 (11.25 truncated). Saved 10
			// gives about 0.67 and stays 10.
			float vol = (float)savedVolume/ maxStreamVolume;
	    	if (vol > 0.75){
	    		vol = (float) 0.75;
	    			savedVolume = (int) (maxStreamVolume * vol);
	    	}
			// Flags 0 change the music volume without showing the system volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
			
			// One player at a time: a sound still playing is cut off and released before the next
			// one starts.
			if (pMediaPlayer != null) {
				pMediaPlayer.release();
				pMediaPlayer = null;
			}
			
			pMediaPlayer = MediaPlayer.create(this, _resource);
			pMediaPlayer.setLooping(false);
			pMediaPlayer.start();
			// The earlier volume comes back only when playback completes.
			pMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer arg0) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_org, 0);
					if (LogService.LOG_DEBUG){
						LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Contact_Manager Sound notification completed");
					}
				}
			});
		}catch (Exception e){
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting MediaPlayer: " + e.getMessage());
		}
	}


	@Override
	public void onGroupUpdateResponse(GroupList newGroups,
			GroupList closeGroups) {
		// no implementation needed
	}

	@Override
	public void onSetupResponse(String ackId, int dUpdateInt, String sGroups,
			String sEmailAlert, String sEmailError, String sEmailUrgent,
			String sEmailHigh, String sEmailNormal, int dDtmfTime,
			int dSpsAlert, int dSpsRemote) {
		// no implementation needed
	}

	@Override
	public void onAlarmRequestNotification(Alarm_Message message) {
		// no implementation needed
	}

	@Override
	public void onArchivedAlarmResponse(String ackId, int nDtmfTime, int nSpsAlert, Archived_Data[] archivedData){
		// no implementation needed
	}

	@Override
	public void onAliveAckResponse(String ackId) {
		// no implementation needed
	}
	
	@Override
	public void onPhoneStatusRequest(String address) {
		// no implementation needed
	}
}
