/*
 * Receives the boot-completed broadcast and, unless the autostart preference is switched off,
 * starts Start_SwanMobile_Service. It passes a start delay of 5 and the startContext flag, which
 * tells that service to wait for the network. The logging singleton gets its context here, so log
 * calls work this early in boot.
 */
package com.renraro.swanmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Objects;

public class Start_SwanMobile extends BroadcastReceiver {

    /**
     * Passed as the bootStartup extra; the service multiplies it by 1000 and uses it as
     * milliseconds.
     */
    private static int DELAY_START_TIMEOUT = 5;
    private SharedPreferences prefs;
    private Intent mintent;
    private Context mcontext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mcontext = context;
        String action = intent.getAction();
        if (action != null) {
            if (Objects.equals(action, "android.intent.action.BOOT_COMPLETED")) {
                prefs = PreferenceManager.getDefaultSharedPreferences(mcontext);

                //initialise Logging singleton
                LogService.getInstance().LogServiceSetContext(mcontext);

                // Autostart is on by default, so a fresh install starts after boot until the user
                // clears the check box.
                boolean bootStart = prefs.getBoolean("PREF_AUTOSTART_CHK_BOX", true);
                if (bootStart) {
                    if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Phone boot completed - now try start SwanMobile Start Up service");
                    mintent = new Intent(mcontext, Start_SwanMobile_Service.class);
                    mintent.putExtra("bootStartup", DELAY_START_TIMEOUT);
                    mintent.putExtra("startContext", true);
                    mintent.setAction("com.renraro.swanmobile.SWANMOBILE_STARTUP");
                    // From Android O, a background receiver must start the service with
                    // startForegroundService, and the service must then call startForeground
                    // promptly, which it does in onCreate.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mcontext.startForegroundService(mintent);
                    } else {
                        mcontext.startService(mintent);
                    }
                } else {
                    if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Phone boot completed - Autostart turned off");
                }
            }
        }
    }
}
