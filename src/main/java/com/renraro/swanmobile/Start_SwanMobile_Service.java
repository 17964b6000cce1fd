/*
 * Keeps the app alive and brings its main activity up after a boot or after the task is swiped
 * away. onCreate puts the service in the foreground with an ongoing notification and, where
 * background launches are allowed, starts SwanMobile. onStartCommand with startContext set then
 * decides when to launch: as soon as the phone reports it is in service, or after a fixed delay
 * when no SIM is usable. onTaskRemoved waits the same delay, marks the swipe in a static flag and
 * restarts the service, or the activity before Android 10. The swipe flag changes the notification
 * text on the next onCreate.
 */
package com.renraro.swanmobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

public class Start_SwanMobile_Service extends Service {

    private TelephonyManager mTelephonyMgr;
    private Context mcontext;
    /**
     * Start delay in seconds; it starts at 1 and is replaced by the bootStartup extra on each
     * start command.
     */
    private int bootDelayStart;
    private boolean startContext;
    private SharedPreferences prefs;
    private Handler hTimeout;
    /**
     * Static, so it survives the service instance being recreated within the same process; once
     * set by onTaskRemoved it is never cleared here.
     */
    private static boolean isSwiped = false;

    @Override
    public void onCreate() {
        super.onCreate();

        mcontext = this;
        bootDelayStart = 1;
        startContext = false;

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        //initialise Logging singleton
        LogService.getInstance().LogServiceSetContext(mcontext);

        //start SwanMobile again
        Intent intent = new Intent(getApplicationContext(), SwanMobile.class);
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        // The same intent serves both as the notification tap target and for direct launches; the
        // reorder and single-top flags bring an existing SwanMobile task forward instead of
        // stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pi = PendingIntent.getActivity(mcontext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "SWANMOBILE_CONNECTION_CHANNEL_ID");
        notificationBuilder.setSmallIcon(R.drawable.tunstalldisconnect);

        // Android 10 restricts starting activities from the background, so this branch decides
        // whether a direct launch is attempted at all. Every branch still calls startForeground(1,
        // …), which a service started with startForegroundService must do.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && SwanMobileActivityLifeCycleCallback.isSwanMobileInForeground() == false) {   //Android 10 with restrictions on accessing resources from background
            boolean useNotification = prefs.getBoolean("PREF_USE_NOTIFICATION_CHK_BOX", true);
            if (!useNotification) {
                // Without the overlay permission a background activity start would be blocked, so
                // only the notification is shown and the user must tap it.
                if(android.provider.Settings.canDrawOverlays(this) == false) {
                    if (isSwiped) {
                        notificationBuilder.setContentTitle(mcontext.getString(R.string.notification_start_title));
                        notificationBuilder.setContentText(mcontext.getString(R.string.notification_start_content));
                    } else {
                        notificationBuilder.setContentTitle(mcontext.getString(R.string.notification_content_title));
                        notificationBuilder.setContentText(mcontext.getString(R.string.notification_content_disconnected));
                    }
                    notificationBuilder.setOngoing(true);
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                    notificationBuilder.setContentIntent(pi);
                    startForeground(1, notificationBuilder.build());
                } else {
                    if (isSwiped) {
                        notificationBuilder.setContentTitle(mcontext.getString(R.string.notification_start_title));
                        notificationBuilder.setContentText(mcontext.getString(R.string.notification_start_content));
                    } else {
                        notificationBuilder.setContentTitle(mcontext.getString(R.string.notification_content_title));
                        notificationBuilder.setContentText(mcontext.getString(R.string.notification_content_disconnected));
                    }
                    notificationBuilder.setOngoing(true);
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                    notificationBuilder.setContentIntent(pi);
                    startForeground(1, notificationBuilder.build());
                    // The overlay permission is one of the exemptions from the background launch
                    // limit, so the activity is started here, but only when no app activity exists
                    // yet.
                    if (SwanMobileActivityLifeCycleCallback.isSwanMobileActive() == false) {
                        getApplicationContext().startActivity(intent);
                    }
                }
            } else {
                // With notifications preferred, the app is not launched from here; the
                // notification is the only entry point.
                if (isSwiped) {
                    notificationBuilder.setContentTitle(mcontext.getString(R.string.notification_start_title));
                    notificationBuilder.setContentText(mcontext.getString(R.string.notification_start_content));
                } else {
                    notificationBuilder.setContentTitle(mcontext.getString(R.string.notification_content_title));
                    notificationBuilder.setContentText(mcontext.getString(R.string.notification_content_disconnected));
                }
                notificationBuilder.setOngoing(true);
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                notificationBuilder.setContentIntent(pi);
                startForeground(1, notificationBuilder.build());
            }
        } else {    //earlier Android versions or SwanMobile in foreground
            notificationBuilder.setContentTitle(mcontext.getString(R.string.notification_content_title));
            notificationBuilder.setContentText(mcontext.getString(R.string.notification_content_disconnected));
            notificationBuilder.setOngoing(true);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
            notificationBuilder.setContentIntent(pi);
            startForeground(1, notificationBuilder.build());
            // In the foreground or before Android 10, a direct launch is allowed; it is skipped
            // when an activity already exists, so SwanMobile is not opened twice.
            if (SwanMobileActivityLifeCycleCallback.isSwanMobileActive() == false) {
                getApplicationContext().startActivity(intent);
            }
        }
        if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Phone boot completed - Start Up service started");
        if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Swan color set to RED - Connection status: " + prefs.getBoolean("swanmobile_connection_status", false));
    }

    @Override
    public void onDestroy() {
        if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Startup Service stopped ...");
        // Cancels a pending delayed launch so SwanMobile is not started after this service has
        // gone.
        if (hTimeout != null) {
            hTimeout.removeCallbacks(rTimeout);
            hTimeout = null;
            rTimeout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        //wait for delay timeout defined on startup before proceeding
        try {
            // Blocks the calling thread for the delay; with the boot value of 5 this is 5000 ms
            // before the restart is issued.
            Thread.sleep(bootDelayStart * 1000);
        } catch (Exception e) {
            LogService.getInstance().writeToLog("ERROR","SwanMobile", "Auto restarting SwanMobile failed: " + e.getMessage());
        }
        // Set before the restart, so the new onCreate shows the start title instead of the
        // disconnected one.
        isSwiped = true;
        //Android 10 and later restart via the start up service, earlier versions start the activity directly
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(mcontext, Start_SwanMobile_Service.class);
            intent.setAction("com.renraro.swanmobile.SWANMOBILE_STARTUP");
            mcontext.startForegroundService(intent);
        } else {
            Intent intent = new Intent(mcontext, SwanMobile.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mcontext.startActivity(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startContext = intent.getBooleanExtra("startContext", false);
        // Only a start that passes bootStartup sets a real delay; the boot receiver passes 5, and
        // a zero value is raised to one second.
        bootDelayStart = intent.getIntExtra("bootStartup", -1);
        if (bootDelayStart == 0) bootDelayStart = 1;
        // Only the boot path sets startContext. Other starts just keep the foreground notification
        // from onCreate and return.
        if (startContext) {
            Intent notificationIntent = new Intent(this, SwanMobile.class);
            notificationIntent.setAction("android.intent.action.MAIN");
            notificationIntent.addCategory("android.intent.category.LAUNCHER");
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "SWANMOBILE_CONNECTION_CHANNEL_ID");
            notificationBuilder.setSmallIcon(R.drawable.dravavia_started);
            notificationBuilder.setContentTitle(getString(R.string.notification_start_title));
            notificationBuilder.setContentText(getString(R.string.notification_start_content));
            notificationBuilder.setOngoing(true);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
            notificationBuilder.setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Reuses notification id 1, so this replaces the foreground notification from onCreate
            // with the started icon and text instead of adding a second one.
            notificationManager.notify(1, notificationBuilder.build());
            if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Swan color set to WHITE - Connection status: " + prefs.getBoolean("swanmobile_connection_status", false));
            mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // A SIM that is absent or in an unknown state will never report in-service, so that
            // case falls back to the timer below.
            if (mTelephonyMgr.getSimState() != TelephonyManager.SIM_STATE_ABSENT && mTelephonyMgr.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN) {
                //register listener for service state change not before sim is inserted ...
                //listen for service state changes after the boot_complete broadcast
                mTelephonyMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_SERVICE_STATE);
                if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG","SwanMobile","SIM card present - Start Up service started");
            } else {
                //unconditionally wait for delay timeout set in broadcastreceiver;
                if (hTimeout != null) {
                    hTimeout.removeCallbacks(rTimeout);
                    hTimeout = null;
                    rTimeout = null;
                }
                // The handler runs on the main looper. On the first call hTimeout is null, so
                // rTimeout is posted for bootDelayStart × 1000 ms, for example 5000 ms after boot.
                hTimeout = new Handler(Looper.getMainLooper());
                hTimeout.removeCallbacks(rTimeout);
                hTimeout.postDelayed(rTimeout, bootDelayStart*1000);
                if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SIM card not present - Start SwanMobile unconditionally");
            }
        }
        // START_NOT_STICKY: if the system kills the service it is not recreated, so a pending
        // launch is lost until the next boot or swipe.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private PhoneStateListener mPhoneListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            try {
                // Fires once per state change; only the first in-service report launches
                // SwanMobile, because listening is switched off first.
                if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
                    //phone is in service - stop listening and start SwanMobile
                    mTelephonyMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
                    Intent intent = new Intent(mcontext, SwanMobile.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mcontext.startActivity(intent);
                    if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Phone ready - SwanMobile is starting");
                } else {
                    if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Service State changed");
                }
            } catch (Exception e) {
                LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Service State listener failed: " + e.getMessage());
            }
        }
    };

    private Runnable rTimeout = new Runnable() {
        @Override
        public void run() {
            if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Start up delay timer expired");
            // Turning the listener off here as well means a later service-state change cannot
            // launch the activity a second time.
            mTelephonyMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
            Intent intent = new Intent(mcontext, SwanMobile.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mcontext.startActivity(intent);
            if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Phone ready - SwanMobile is starting");
        }
    };
}
