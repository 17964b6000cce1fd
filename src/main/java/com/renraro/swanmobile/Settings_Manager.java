/*
 * Runs as a bound service that manages requests for a new device setup and a new license.
 * GetSetup, reached from onStartCommand, onSetupRequest or a new license, starts a timer through
 * Timer_Control, sets the pending flag in shared preferences, tells the UI to show the setup
 * dialog and holds a partial wake lock. The TIMER_CONTROL receiver ends that wait in one of three
 * ways: a timer timeout, a received setup or a received license. In each case it drops the wake
 * lock and tells the UI which dialog to hide. The binder records the client service, which is told
 * about a request when the IP channel is selected.
 */
package com.renraro.swanmobile;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Vector;

/**
 * Acts as the sink for setup requests. The phone number from the latest request is kept so that a
 * later license can trigger a setup request again.
 */
public class Settings_Manager extends Service implements IsettingsManagerSink {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Held only while a setup request is waiting. It is acquired in GetSetup only when not already
     * held, so this path never raises its reference count above one.
     */
    private PowerManager.WakeLock wakelock;
    private PowerManager powermanager;

    private IntentFilter intentFilter;
    private BroadcastReceiver timeout_receiver;
    private String phonenumber;

    /**
     * Listeners are kept in a synchronized Vector; adding the same client twice stores it twice,
     * and remove drops only the first match.
     */
    private Vector<IctLinkServerSource> eventlisteners = new Vector<IctLinkServerSource>();
    private settingsManagerBinder binder = new settingsManagerBinder();
    /**
     * Set only when a client binds through settingsManagerBinder.getService; it stays null until
     * then, so the IP notification in GetSetup is skipped.
     */
    private ctClientSwanMobileService ctLinkClientService;

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onCreate() {
        powermanager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SwanMobile_SM");
        wakelock.setReferenceCounted(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        timeout_receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context c, Intent i) {
                // A Timer_Message is present only when a timer stopped. Setup and license arrivals
                // come as boolean extras on the same action.
                Timer_Message timermsg = i.getParcelableExtra("stopTimer");
                boolean timeout_settings = false;
                boolean new_setup = i.getBooleanExtra("newSetup", false);
                // This flag has an effect only together with newSetup; it picks which timestamp
                // key onNewSetupReceived writes.
                boolean new_ctLink_setup = i.getBooleanExtra("newSetupFromIP", false);
                boolean new_license = i.getBooleanExtra("newLicense", false);

                if (timermsg != null && (timermsg.Identifier.equals("OnTimeout_Settings") || timermsg.Identifier.equals("OnTimeout_License"))) {
                    timeout_settings = true;
                }

                // Any of the three outcomes ends the wait. The wake lock is released before the
                // branches below run, so GetSetup in the license branch can acquire it again.
                if (timeout_settings || new_setup || new_license) {
                    Intent settingsIntent = new Intent();
                    settingsIntent.setAction("com.renraro.swanmobile.SETTINGS_CONTROL");
                    if (wakelock.isHeld()) {
                        wakelock.release();
                        if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Settings_Manager Wake Lock released");
                    }
                    // A valid license clears the pending state, forces the setup channel back to
                    // SMS and then starts a fresh setup request for the last stored phone number.
                    if (new_license) {
                        editor = prefs.edit();
                        editor.putBoolean("settings_license_valid", true);
                        editor.putBoolean("settings_license_pending", false);
                        editor.putString("settings_use_ip_sms", "SMS");
                        editor.commit();
                        settingsIntent.putExtra("SshowDialog", Settings.DialogStatus.HIDE_LICENSE);
                        sendBroadcast(settingsIntent);
                        GetSetup(phonenumber);
                        if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "New valid License received");
                    }
                    if (new_setup) {
                        onNewSetupReceived(c, new_ctLink_setup);
                    }
                    // A timer timeout only hides the dialog. settings_setup_pending is left for
                    // Timer_Control, which receives that preference key in the Timer_Message.
                    if (timeout_settings) {
                        settingsIntent.putExtra("SshowDialog", Settings.DialogStatus.HIDE_TIMEOUT);
                        sendBroadcast(settingsIntent);
                    }
                }
            }
        };
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.renraro.swanmobile.TIMER_CONTROL");
        // From API 33, a runtime receiver must declare whether it is exported; this one stays
        // private to the app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(timeout_receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(timeout_receiver, intentFilter);
        }

        if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Settings_Manager created");
    }

    @Override
    public void onDestroy() {
        // Releasing before unregistering means a destroyed service never leaves the CPU held
        // awake.
        if (wakelock.isHeld()) {
            wakelock.release();
            if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Settings_Manager Wake Lock released");
        }
        unregisterReceiver(timeout_receiver);
        if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Settings_Manager service stopped");
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Settings_Manager service started/restarted");
            //receives start-up parameters from calling service
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String getSetupStr = extras.getString("getSettings");
                if (getSetupStr != null) {
                    GetSetup(getSetupStr);
                    phonenumber = getSetupStr;
                }
            }
        } catch (Exception e) {
            LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting Settings Manager service: " + e.getMessage());
        }
        // START_STICKY asks the system to recreate the service after it is killed; the try block
        // logs any failure instead of letting it escape onStartCommand.
        return START_STICKY;
    }

    public void addSettingsManagerEventListener(IctLinkServerSource client) {
        eventlisteners.add(client);
    }

    public void delSettingsManagerEventListener(IctLinkServerSource client) {
        eventlisteners.remove(client);
    }

    //IsettingsManagerSink implementation
    @Override
    public void onSetupRequest(String sender) {
        GetSetup(sender);
        this.phonenumber = sender;
    }

    private void GetSetup(String settings_sender) {
        // The timer bounds how long the setup dialog and wake lock stay up; on expiry
        // Timer_Control broadcasts OnTimeout_Settings back to the receiver above.
        Timer_Message tmsg = new Timer_Message();
        tmsg.Identifier = "OnTimeout_Settings";
        tmsg.Preference = "settings_setup_pending";
        tmsg.Timeout = 120;
        Intent tintent = new Intent(this, Timer_Control.class);
        tintent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
        tintent.putExtra("startTimer", tmsg);
        startService(tintent);

        editor = prefs.edit();
        editor.putBoolean("settings_setup_pending", true);
        editor.commit();
        // The channel defaults to SMS; only the value IP forwards the request to the bound client
        // service.
        String setup_channel = prefs.getString("settings_use_ip_sms", "SMS");
        if (setup_channel.equals("IP")) {
            if (ctLinkClientService != null) ctLinkClientService.onSetupNotification();
        }
        Intent intent = new Intent();
        intent.setAction("com.renraro.swanmobile.SETTINGS_CONTROL");
        intent.putExtra("SshowDialog", Settings.DialogStatus.SHOW_SETUP);
        sendBroadcast(intent);

        if (!wakelock.isHeld()) wakelock.acquire();
        if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Settings_Manager Wake Lock acquired");
    }

    private void onNewSetupReceived(Context c, boolean ctLink_Setup) {
        Intent settingsIntent = new Intent();
        settingsIntent.setAction("com.renraro.swanmobile.SETTINGS_CONTROL");
        editor = prefs.edit();
        if (ctLink_Setup) {
            editor.putLong("settings_ctlink_setup_received", System.currentTimeMillis());
        } else {
            editor.putLong("settings_setup_received", System.currentTimeMillis());
        }
        editor.putBoolean("settings_setup_pending", false);
        boolean sys_request = prefs.getBoolean("system_request", false);
        // When the setup was asked for by the system, the phone number saved with that request
        // becomes the active system phone, and the request flag is cleared within the same commit.
        if (sys_request) {
            editor.putString("settings_system_phone", prefs.getString("system_request_system_phone", ""));
            editor.putBoolean("system_request", false);
        }
        editor.commit();
        settingsIntent.putExtra("SshowDialog", Settings.DialogStatus.HIDE_SETUP);
        sendBroadcast(settingsIntent);
        Toast.makeText(c, c.getString(R.string.settings_new_setup), Toast.LENGTH_LONG).show();
        if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "New valid Setup received");
    }

    //settings manager binder
    public class settingsManagerBinder extends Binder {
        /**
         * Binding clients must pass themselves in here; the last caller wins, because the field is
         * overwritten on every call.
         */
        public Settings_Manager getService(ctClientSwanMobileService service) {
            ctLinkClientService = service;
            return Settings_Manager.this;
        }
    }
}
