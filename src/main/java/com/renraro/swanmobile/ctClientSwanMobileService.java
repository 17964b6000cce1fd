/*
 * Runs as an Android service that connects the phone to a server over the ctClient link and
 * translates between that link and the app's local alarm, group, contact and settings services.
 * ctSetupConnection binds all five services; once ctClient is bound, its connection callback
 * configures it from shared preferences and connects, and from then on onConnected, onDisconnected
 * and onDataReceived drive the rest. Local events arrive through listener callbacks, take the next
 * value of the shared mCommand_ID_Client counter, and are encoded by private builders into typed
 * element lists that are sent only while isConnected is true. Inbound packets are first
 * acknowledged or matched against the outgoing queue, then decoded by subtype and handed to the
 * registered sink listeners. A fixed-rate task sends periodic phone status, and the UDP keepalive
 * callback sends a counter packet.
 */
package com.renraro.swanmobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.dravavia.ctlink.client.IctClientListener;
import com.dravavia.ctlink.client.ctClient;
import com.dravavia.ctlink.client.ctClientMessage;
import com.dravavia.ctlink.client.ctHeader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the data source for server-sink listeners, as the ctClient event listener, and as the
 * receiver of sensor and phone-state callbacks. The manager services also receive this instance
 * through their getService calls, and the on...Notification callbacks are entry points called from
 * other components.
 */
public class ctClientSwanMobileService extends Service implements IctLinkServerSource, IctClientListener, ISensorListener, IPhoneStateListener
{
    /**
     * Ordinals of this enum are stored under settings_location_type and sent on the wire in a
     * raised alarm, so reordering or inserting constants changes the meaning of stored and
     * transmitted values; a stored value of 4 or more makes the values() lookup throw.
     */
    private enum		LOCATION 			{NO_LOCATION, GPS, NFC, GSM};
    /**
     * Only NORMAL_ALARM exists, so raised alarms always carry alarm type ordinal 0.
     */
    private enum		ALARM_TYPE			{NORMAL_ALARM};
    /**
     * The toString names of these constants travel as the Connection_Update extra of the
     * DISCONNECT_EVENT_STATUS broadcast, so renaming a constant changes what receivers see;
     * UNKNOWN is not sent anywhere in this class.
     */
    public enum			ConnectionStatus	{CONNECTED, DISCONNECTED, UNKNOWN};

    /**
     * Preference key for whether the link is up: onConnected writes true and
     * sendDisconnectNotification writes false.
     */
    public static final String SWANMOBILESERVICE_CONNECTION_STATUS = "swanmobile_connection_status";
    /**
     * Preference key for the connection counter: incremented on every onConnected, reset to 1 by
     * an accepted setup response, and reported to the server in each phone status message.
     */
    public static final String SWANMOBILESERVICE_CONNECTION_COUNT = "swanmobile_connection_count";

    /**
     * Message type stamped on every packet this service sends, and the only type whose acks and
     * ack replies are handled in onDataReceived.
     */
    private static final short	CLIENT_TYPE  							= 525;
    /**
     * Subtypes 1 to 5, 100, 200 to 203 and 300 are used only for packets this service builds and
     * sends; each has its own builder method below.
     */
    private static final short	SETUPNOTIFICATION_SUBTYPE				= 200;
    private static final short	ALIVENOTIFICATION_SUBTYPE				= 201;
    private static final short	PHONESTATUSNOTIFICATION_SUBTYPE			= 202;
    private static final short	BATTERYSTATUSNOTIFICATION_SUBTYPE		= 203;
    private static final short	NFCDISCOVEREDNOTIFICATION_SUBTYPE		= 300;
    private static final short	ALARMRESPONSENOTIFICATION_SUBTYPE		= 1;
    private static final short	ARCHIVEDALARMNOTIFICATION_SUBTYPE		= 2;
    private static final short	GROUPUPDATENOTIFICATION_SUBTYPE			= 3;
    private static final short	CONTACTPERSONNOTIFICATION_SUBTYPE		= 4;
    private static final short	RAISEALARMNOTIFICATION_SUBTYPE			= 5;
    private static final short	CONNECTNOTIFICATION_SUBTYPE				= 100;
    /**
     * Subtypes from 5001 on are received from the server. onDataReceived switches on them, and in
     * test subscription mode they are registered with ctClient together with the server-to-client
     * ack subtype.
     */
    private static final short	ALARMREQUESTNOTIFICATION				= 5001;
    private static final short	ARCHIVEDALARMRESPONSE					= 5002;
    private static final short	GROUPUPDATERESPONSE						= 5003;
    private static final short	CONTACTPERSONRESPONSE					= 5004;
    private static final short	SETUPRESPONSE							= 5200;
    private static final short	ALIVEACKNOWLEDGERESPONSE				= 5201;
    private static final short	PHONESTATUSREQUEST						= 5202;
    /**
     * Acknowledgement subtypes: 10000 marks the ack this client sends for a received packet, and
     * 10001 marks the server's ack that releases a queued outgoing packet.
     */
    private static final short 	CTLINK_ACK_CLIENT_TO_SERVER_SUBTYPE		= (short) 10000;
    private static final short 	CTLINK_ACK_SERVER_TO_CLIENT_SUBTYPE		= (short) 10001;

    private static final String TCP_ALIVE_TICK_ACTION 					= "SwanMobile_TCP_Alive_Tick";

    /**
     * Default retry count for outgoing packets; onCreate uses it unless test subscription mode is
     * on, in which case retries are set to 0.
     */
    private static final int	SEND_RETRY_COUNT 						= 5;
    /**
     * Retry timeout handed unchanged to every message's setRetryTimeOut; its unit is defined by
     * ctClientMessage.
     */
    private static final int	SEND_RETRY_TIMEOUT						= 5;

    /** Binder handed out to bound clients */
    private IBinder binder = new ServiceBinder();
    /** Is ctClient Service bound */
    private boolean mIsBound_CL;
    /** Reference to the ctClient Service */
    private ctClient mctClientService;
    /** Handler running the delayed disconnect notification */
    private Handler hNotificationDelay;
    /**
     * Set by onConnected and cleared by onDisconnected. Every builder drops its packet while this
     * is false instead of queueing it, and the inbound alarm, group, contact and setup handlers
     * ignore packets while it is false.
     */
    private boolean isConnected;
    /** Remote IP address - empty string means the default connect is used */
    private String mIPAddress = "";
    /**
     * Log switch for ctClient; applied when ctClient binds, and again whenever setLogging runs
     * while ctClient is bound.
     */
    private boolean mLogSetting;
    /** Shared preferences used in this Service */
    private SharedPreferences prefs;
    /**
     * Receivers of decoded server messages (alarm requests, group responses and contact
     * responses). Vector keeps add and remove synchronized, and dispatch iterates by index.
     */
    private Vector<IctLinkServerSink> serversink_listeners = new Vector<IctLinkServerSink>();
    /**
     * Receivers of connection state changes and of every battery reading.
     */
    private Vector<IctClientSwanMobileService> ctclient_service_listeners = new Vector<IctClientSwanMobileService>();
    /** Is Alarm Handler Service bound */
    private boolean mIsBound_AM;
    /** Reference to the Alarm Handler Service */
    private AlarmHandler mAlarmHandlerService;
    /** Is Group Manager Service bound */
    private boolean mIsBound_GM;
    /** Reference to the Group Manager Service */
    private Group_Manager mGroupManagerService;
    /** Is Contact Person Manager Service bound */
    private boolean mIsBound_CM;
    /** Reference to the Contact Person Manager Service */
    private Contact_Manager mContactPersonManagerService;
    /** Is Settings Manager Service bound */
    private boolean mIsBound_SM;
    /** Reference to the Settings Manager Service */
    private Settings_Manager mSettingsManagerService;
    /**
     * Edge flag for the low battery report: true after a low warning has been sent, so each
     * crossing of the threshold triggers one send rather than one per reading.
     */
    private boolean lowBatterySend;
    /**
     * Last raw battery value from the sensor monitor, used directly as the percentage in phone
     * status messages.
     */
    private int batteryLevel;
    /**
     * True while a delayed disconnect notification is armed; onConnected uses it to skip the
     * connected sound and status bar update when the link returns within the delay.
     */
    private boolean mNotifyDelayRunning;
    /**
     * 1 while a charger is plugged in, 0 otherwise; sent as the power status byte.
     */
    private byte powerStatus;
    /**
     * Last signal strength string from the phone state monitor; empty until the first callback
     * arrives.
     */
    private String rssiGSM;
    /**
     * Created in onCreate, started when ctClient binds and stopped when ctClient unbinds.
     */
    private PhoneStateMonitor phoneState;
    /**
     * Cell location text built by onLocationChanged. It is sent in phone status messages, and as
     * the location string of a raised alarm when the location type is GSM.
     */
    private String cellGSM;
    /** Command ID of the packets sent by this client */
    private short mCommand_ID_Client;
    /**
     * Incremented before each UDP keepalive and packed into the last four bytes of the keepalive
     * packet.
     */
    private int udp_keepalive_count;
    /**
     * Incremented on each application-layer alive tick while connected, and sent as the sequence
     * number of that tick's phone status message.
     */
    private int tcp_keepalive_count;
    /**
     * Single worker thread for the periodic alive tick, so ticks never overlap one another.
     */
    private ScheduledThreadPoolExecutor tTasks;
    /**
     * Partial wake lock held from onCreate to onDestroy, so the CPU keeps running while the screen
     * is off.
     */
    private PowerManager.WakeLock wakelock;
    private PowerManager powermanager;
    /**
     * Player for the connect and disconnect sounds; the previous player is released before each
     * new sound.
     */
    private MediaPlayer pMediaPlayer;
    private SensorMonitor sensorMonitor;
    /**
     * Handle of the scheduled alive tick. Cancelling it is what stops the ticks, because clearing
     * tAPPAliveTimeout does not affect a task that is already scheduled.
     */
    private ScheduledFuture<?> fAPPAliveTimeout;
    /**
     * Task built by AliveTick(true); it must be non-null when passed to scheduleAtFixedRate.
     */
    private Runnable tAPPAliveTimeout;
    /**
     * Retry count applied to every outgoing message, fixed in onCreate from the test subscription
     * setting.
     */
    private int pSEND_RETRY_COUNT;
    /**
     * Kept in a field so the completion listener in playnotification can restore the original
     * volume.
     */
    private AudioManager audioManager;
    /** UDP keepalive packet contains uid + keep alive count */
    private byte[] udp_keepalive_packet;
    /** Crypto setting */
    private byte mCrypto;

    /** ServiceConnection to the ctClient service */
    private ServiceConnection mctClientConnection = new ServiceConnection()
    {
        // Runs once ctClient is bound. It registers this service as ctClient's listener before
        // connecting, so the resulting onConnected reaches it. It then pushes log, type, tick and
        // port settings from preferences (ports default to 8888 and 7777, the server alive tick to
        // 25), sets the registration table and connects. Only after that are the sensor and phone
        // monitors started.
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Connecting ctClientSwanMobileService to ctClient service");
            // The bound flag is set here rather than at bindService, so doUnbindServices only
            // unbinds connections whose callback actually ran.
            mIsBound_CL = true;
            mctClientService = ((ctClient.ctClientBinder)service).getService();
            mctClientService.addctClientEventListener(ctClientSwanMobileService.this);
            mctClientService.setEnableLog(mLogSetting);
            mctClientService.setClientType(CLIENT_TYPE);
            mctClientService.setUDPKeepAliveTick(prefs.getInt("settings_keepalive_tick", 0));
            mctClientService.setIP_Remote_Port(prefs.getInt("settings_system_ip_port", 8888));
            mctClientService.setUDP_Remote_Port(prefs.getInt("settings_system_udp_port", 7777));
            mctClientService.setConnectRetry(-1);
            mctClientService.setctServerAliveTick(prefs.getInt("settings_native_alive_tick", 25));
            int[][] reg;
            // In test subscription mode the table pairs CLIENT_TYPE (first row) with each inbound
            // subtype and the server ack subtype (second row), eight columns each; otherwise a
            // single 0 is passed in each row.
            if(prefs.getBoolean("system_testsubscription_mode", false))
                reg = new int[][]{ {CLIENT_TYPE, CLIENT_TYPE, CLIENT_TYPE, CLIENT_TYPE, CLIENT_TYPE, CLIENT_TYPE, CLIENT_TYPE, CLIENT_TYPE},
                        {ALARMREQUESTNOTIFICATION, ARCHIVEDALARMRESPONSE, GROUPUPDATERESPONSE, CONTACTPERSONRESPONSE, SETUPRESPONSE, ALIVEACKNOWLEDGERESPONSE, PHONESTATUSREQUEST, CTLINK_ACK_SERVER_TO_CLIENT_SUBTYPE} };
            else
                reg = new int[][] { {0},
                        {0} };
            mctClientService.setRegistration(reg);
            // An empty mIPAddress means ctSetupConnection was given no address, so ctClient's own
            // default target is used.
            if(mIPAddress.equals(""))
                mctClientService.Connect();
            else
                mctClientService.Connect(mIPAddress);
            if(sensorMonitor != null)
                sensorMonitor.start();
            if(phoneState != null)
                phoneState.start();
        }
        // Also invoked directly from doUnbindServices with a null name, because unbindService
        // itself does not deliver this callback. It detaches the listener and clears the
        // reference, so mctClientService must not be used afterwards.
        public void onServiceDisconnected(ComponentName arg0) {
            if (LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Disconnecting ctClientSwanMobileService from ctClient service");
            mctClientService.delctClientEventListener(ctClientSwanMobileService.this);
            mctClientService = null;
            if(sensorMonitor != null)
                sensorMonitor.stop();
            if(phoneState != null)
                phoneState.stop();
        }
    };

    /** ServiceConnection to the Alarm Handler service */
    private ServiceConnection mAlarmHandlerConnection = new ServiceConnection()
    {
        // Hands this service to the Alarm Handler through getService and registers for its events;
        // as with ctClient, the bound flag is set only now.
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Connecting ctClientSwanMobileService to Alarm Handler service");
            mIsBound_AM = true;
            mAlarmHandlerService = ((AlarmHandler.alarmHandlerBinder)service).getService(ctClientSwanMobileService.this);
            mAlarmHandlerService.addAlarmHandlerEventListener();
        }
        public void onServiceDisconnected(ComponentName arg0) {
            if (LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Disconnecting ctClientSwanMobileService from Alarm Handler service");
            mAlarmHandlerService.delAlarmHandlerEventListener();
            mAlarmHandlerService = null;
        }
    };

    /** ServiceConnection to the Group Manager service */
    private ServiceConnection mGroupManagerConnection = new ServiceConnection()
    {
        // Same pattern as the Alarm Handler: this service is passed to getService and registered
        // as the Group Manager's listener.
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Connecting ctClientSwanMobileService to Group Manager service");
            mIsBound_GM = true;
            mGroupManagerService = ((Group_Manager.groupManagerBinder)service).getService(ctClientSwanMobileService.this);
            mGroupManagerService.addGroupManagerEventListener(ctClientSwanMobileService.this);
        }
        public void onServiceDisconnected(ComponentName arg0) {
            if (LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Disconnecting ctClientSwanMobileService from Group Manager service");
            mGroupManagerService.delGroupManagerEventListener(ctClientSwanMobileService.this);
            mGroupManagerService = null;
        }
    };

    /** ServiceConnection to the Contact Person Manager service */
    private ServiceConnection mContactPersonManagerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Connecting ctClientSwanMobileService to Contact Manager service");
            mIsBound_CM = true;
            mContactPersonManagerService = ((Contact_Manager.contactPersonManagerBinder)service).getService(ctClientSwanMobileService.this);
            mContactPersonManagerService.addContactManagerEventListener(ctClientSwanMobileService.this);
        }
        public void onServiceDisconnected(ComponentName arg0) {
            if (LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Disconnecting ctClientSwanMobileService from Contact Manager service");
            mContactPersonManagerService.delContactManagerEventListener(ctClientSwanMobileService.this);
            mContactPersonManagerService = null;
        }
    };

    /** ServiceConnection to the Settings Manager service */
    private ServiceConnection mSettingsManagerConnection = new ServiceConnection()
    {
        // onConnected calls onSetupRequest on the Settings Manager only after mIsBound_SM has been
        // set here.
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Connecting ctClientSwanMobileService to Settings Manager service");
            mIsBound_SM = true;
            mSettingsManagerService = ((Settings_Manager.settingsManagerBinder)service).getService(ctClientSwanMobileService.this);
            mSettingsManagerService.addSettingsManagerEventListener(ctClientSwanMobileService.this);
        }
        public void onServiceDisconnected(ComponentName arg0) {
            if (LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Disconnecting ctClientSwanMobileService from Settings Manager service");
            mSettingsManagerService.delSettingsManagerEventListener(ctClientSwanMobileService.this);
            mSettingsManagerService = null;
        }
    };

    /** Sends the delayed disconnect notification */
    private Runnable rNotificationDelayTimer = new Runnable() {	public void run() {
        // Passing true makes sendDisconnectNotification also open the Disconnectbox activity,
        // which the immediate path in onDisconnected does not do.
        sendDisconnectNotification(true);
        // Clearing the flag here means a later onConnected takes the normal path, with sound and a
        // status bar update.
        mNotifyDelayRunning = false;
        if (LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "ctClientSwanMobileService Delayed notification broadcasted");
    }};

    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same ServiceBinder, whose getService returns this instance.
        return binder;
    }

    @Override
    public void onCreate() 	{	super.onCreate();
        // Preferences are read throughout the service and written by onConnected, the setup
        // response handler and sendDisconnectNotification.
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        isConnected = false;
        mIsBound_CL = false;
        mIsBound_AM = false;
        mIsBound_GM = false;
        mIsBound_CM = false;
        mIsBound_SM = false;
        lowBatterySend = false;
        batteryLevel = 0;
        powerStatus = 0;
        rssiGSM = "";
        cellGSM = "";
        mCommand_ID_Client = 0;
        udp_keepalive_count = 0;
        tcp_keepalive_count = 0;
        mNotifyDelayRunning = false;
        mLogSetting = false;
        // In test subscription mode outgoing packets get zero retries; otherwise they use
        // SEND_RETRY_COUNT.
        if (prefs.getBoolean("system_testsubscription_mode", false))
            pSEND_RETRY_COUNT = 0;
        else
            pSEND_RETRY_COUNT = SEND_RETRY_COUNT;
        // One worker thread; only the alive tick is scheduled on it.
        tTasks = new ScheduledThreadPoolExecutor(1);
        // Starting crypto value for outgoing packets; an accepted setup response may replace it.
        mCrypto = (byte)prefs.getInt("settings_crypto", 0);
        // Both monitors report back to this service, but they are started only once ctClient
        // binds.
        sensorMonitor = new SensorMonitor(this, this);
        phoneState = new PhoneStateMonitor(this, this);
        powermanager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // With reference counting off, a single release in onDestroy frees the lock no matter how
        // often acquire ran.
        wakelock = powermanager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "ctClientSwanMobileService" ); wakelock.setReferenceCounted(false);
        wakelock.acquire();
        if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "ctClientSwanMobileService wakelock acquired");
        // Created on the thread running onCreate, which is the main thread for a service.
        // rNotificationDelayTimer therefore runs there even when it is posted from the worker
        // thread in onDisconnected.
        hNotificationDelay = new Handler();
        // AliveTick(true) must run first because it creates tAPPAliveTimeout, and
        // scheduleAtFixedRate throws NullPointerException on a null task. The first tick comes
        // after 5 seconds and then every settings_alive_tick seconds: a stored 60 gives a 60000 ms
        // period.
        if (prefs.getInt("settings_alive_tick", 0) > 0) {
            AliveTick(true);
            fAPPAliveTimeout = tTasks.scheduleAtFixedRate(tAPPAliveTimeout, 5000L, (prefs.getInt("settings_alive_tick", 0)*1000L), TimeUnit.MILLISECONDS);
            if (LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Application layer Alive tick started with stored timeout parameter");
        } else {
            AliveTick(false);
            if (LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Application layer Alive tick stopped due to stored timeout = 0");
        }
        // Only in IP mode is the service promoted to the foreground, showing an ongoing
        // disconnected notification with id 1 that onConnected and sendDisconnectNotification
        // later replace.
        if (prefs.getString("settings_use_ip_sms", "").equals("IP")) {
            Intent iSwanmobile = new Intent(getApplicationContext(), SwanMobile.class);
            iSwanmobile.setAction(Intent.ACTION_MAIN);
            iSwanmobile.addCategory(Intent.CATEGORY_LAUNCHER);
            iSwanmobile.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            // Android 12 and later reject PendingIntents without a mutability flag, hence
            // FLAG_IMMUTABLE; FLAG_UPDATE_CURRENT refreshes an existing intent with request code
            // 0.
            PendingIntent notificationIntent = PendingIntent.getActivity(getApplicationContext(), 0, iSwanmobile, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "SWANMOBILE_CONNECTION_CHANNEL_ID")
                    .setSmallIcon(R.drawable.tunstalldisconnect)
                    .setContentTitle(getString(R.string.notification_content_title))
                    .setContentText(getString(R.string.notification_content_disconnected))
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setContentIntent(notificationIntent);
            startForeground(1, builder.build());
        }
        if (LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "CTLinkClientService service started");
    }

    @Override
    public void onDestroy() 	{	super.onDestroy();
        // The delayed disconnect callback is removed first so it cannot fire after teardown; the
        // handler and the runnable are then nulled.
        hNotificationDelay.removeCallbacks(rNotificationDelayTimer); rNotificationDelayTimer = null;
        hNotificationDelay = null;
        if (fAPPAliveTimeout != null) {
            // cancel(true) also interrupts a tick that is running at that moment.
            fAPPAliveTimeout.cancel(true); fAPPAliveTimeout = null;
        }
        // Unbinding runs each connection's disconnect callback, which removes this service from
        // the listener lists of ctClient and the managers.
        doUnbindServices();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // Removes the connection status notification with id 1, along with any other notification
        // this app has posted.
        notificationManager.cancelAll();
        // purge only drops cancelled tasks from the executor's queue.
        tTasks.purge();
        if (LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "CTLinkClientService service stopped");
        if(wakelock.isHeld()) {
            if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "ctClientSwanMobileService wakelock released");
            wakelock.release();
        }
    }

    /**
     * This will return the App version
     * @return Application Version from the manifest file
     */
    public String getAppVersion() {
        // Reads this package's versionName from the package manager; phone status messages carry
        // the fallback string if the package cannot be found.
        try {
            return this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "<Version not found>";
        }
    }

    /**
     * Be able to check connection status
     * @return True if connection exists, otherwise False is returned
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Change the currently ongoing setting of the logging from the GUI
     * @param enable Set to true means logging is enabled - otherwise it is disabled
     */
    public void setLogging(boolean enable) {
        // The setting is remembered even while ctClient is not bound, so the connection callback
        // can apply it later.
        mLogSetting = enable;
        if(mctClientService != null)
            mctClientService.setEnableLog(mLogSetting);
    }

    /**
     * Get the local IP address from the ctClient service
     * @return String containing the local IP address
     */
    public String getIPAddress() {
        // Requires ctClient to be bound, because mctClientService is dereferenced without a null
        // check.
        return mctClientService.getLocalIP();
    }

    /**
     * Re-connect to the server if connected, otherwise bind the needed services
     */
    public void ctSetupConnection(String remoteIP) {
        // The address is stored first so both paths use it. A live link is torn down and
        // reconnected to it at once, while an unconnected service binds and connects to it from
        // the ctClient connection callback once binding completes.
        mIPAddress = remoteIP;
        if(isConnected) {
            mctClientService.Disconnect();
            if(mIPAddress.equals(""))
                mctClientService.Connect();
            else
                mctClientService.Connect(mIPAddress);
        }
        else
            doBindServices();
    }

    /**
     * Add a listener to this service to catch the Notification events
     * @param listener of the IctLinkServerSink type
     */
    public void addctClientSwanMobileServerSinkListener(IctLinkServerSink listener) {
        // Duplicates are not checked, so adding the same listener twice makes it receive each
        // event twice.
        serversink_listeners.add(listener);
        if (LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Add Server Sink Listener in ctClientSwanMobileService");
    }

    /**
     * Remove a listener to this service to catch the Notification events
     * @param listener of the IctLinkServerSink type
     */
    public void delctClientSwanMobileServerSinkListener(IctLinkServerSink listener) {
        // Vector.remove removes only the first occurrence of the listener.
        serversink_listeners.remove(listener);
        if (LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Remove Server Sink Listener in ctClientSwanMobileService");
    }

    /**
     * Add a listener to this service to catch the Notification events
     * @param listener of the IctClientSwanMobileService type
     */
    public void addctClientServiceListener(IctClientSwanMobileService listener) {
        ctclient_service_listeners.add(listener);
        if (LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Add Service Listener in ctClientSwanMobileService");
    }

    /**
     * Remove a listener to this service to catch the Notification events
     * @param listener of the IctClientSwanMobileService type
     */
    public void delctClientServiceListener(IctClientSwanMobileService listener) {
        ctclient_service_listeners.remove(listener);
        if (LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Remove Service Listener in ctClientSwanMobileService");
    }

    @Override
    public void onRaiseAlarmNotification() {
        LOCATION		location;
        String			NFCGPSGSM;
        short			cid;
        // The stored ordinal picks the location source. With the default NO_LOCATION the alarm
        // carries "Unknown", GSM sends the last cell text from onLocationChanged, and GPS or NFC
        // send "Not supported".
        location = LOCATION.values()[prefs.getInt("settings_location_type", LOCATION.NO_LOCATION.ordinal())];
        switch(location) {
            case NO_LOCATION:
                NFCGPSGSM = "Unknown";				break;
            case GPS:
                NFCGPSGSM = "Not supported";		break;
            case NFC:
                NFCGPSGSM = "Not supported";		break;
            case GSM:
                NFCGPSGSM = cellGSM;				break;
            default:
                NFCGPSGSM = "Not supported";		break;
        }
        // Each outgoing message takes the next command ID from the shared short counter, which
        // wraps from 32767 to -32768. The builder also uses that value as the message's tag ID, so
        // the ack can be matched.
        cid = ++mCommand_ID_Client;
        raiseAlarmNotification(ALARM_TYPE.NORMAL_ALARM.ordinal(), location.ordinal(), NFCGPSGSM, cid);
    }

    @Override
    public void onAlarmResponseNotification(Alarm_Message message){
        short	commandID;
        int		alarmID;
        byte	status;
        byte	tagSource;
        // Reuses the command ID of the received request rather than drawing a new one from the
        // counter.
        commandID = (short) message.Command_ID;
        alarmID = message.Alarm_ID;
        // Outcome bytes are ACCEPTED 0, REJECTED 1 and TIMEDOUT 2, with -1 for any other status.
        switch (message.Status) {
            case ACCEPTED:		status = 0;			break;
            case REJECTED:		status = 1;			break;
            case TIMEDOUT:		status = 2;			break;
            default:  			status = -1;		break;
        }
        // TagSourceRcv was taken from the request header, so the response is addressed back to the
        // sender's tag.
        tagSource = message.TagSourceRcv;
        alarmResponseNotification(commandID, alarmID, status, tagSource);
    }

    @Override
    public void onArchivedAlarmNotification(int alarm_id, int status) {
        short	cid;
        // Like the other local event callbacks, this takes a fresh command ID and passes the event
        // straight to its builder.
        cid = ++mCommand_ID_Client;
        archivedAlarmNotification(cid, alarm_id, status);
    }

    @Override
    public void onGroupUpdateNotification(int type, int status, boolean flag, ArrayList<GroupItem> myGroups, ArrayList<GroupItem> notGroups) {
        byte	reType;
        byte	reStatus;
        byte	reFlag;
        short	cid;
        // Type and status are narrowed to a byte, so values outside -128 to 127 wrap; the boolean
        // flag becomes 0x01 or 0x00.
        reType = (byte)type;
        reStatus = (byte)status;
        if (flag) reFlag = 0x01;
        else reFlag = 0x00;
        cid = ++mCommand_ID_Client;
        groupUpdateNotification(cid, reType, reStatus, reFlag, myGroups, notGroups);
    }

    @Override
    public void onContactPersonNotification(int status, String group) {
        byte	reStatus;
        short	cid;
        reStatus = (byte)status;
        cid = ++mCommand_ID_Client;
        contactPersonNotification(cid, reStatus, group);
    }

    @Override
    public void onSetupNotification() {
        short	cid;
        if(LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Setup Notification request received from Settings Manager");
        cid = ++mCommand_ID_Client;
        setupNotification(cid);
    }

    @Override
    public void onNfcDiscoveredNotification(String NFCID) {
        short	cid;
        cid = ++mCommand_ID_Client;
        nfcDiscoveredNotification(cid, NFCID);
    }

    @Override
    public void onBatteryLevelChanged(int batteryRaw, boolean pluggedIn) {
        int 		batteryLevelInPercent;
        int 		hasLowBatteryWarning;
        int 		hasCharger;
        // The raw value is taken as a percentage. A low warning applies below
        // settings_low_batt_level, whose default of 100 makes any level under 100 count as low
        // until a setup response stores a threshold.
        batteryLevel = batteryRaw;
        if(pluggedIn) powerStatus = 1;
        else powerStatus = 0;
        batteryLevelInPercent = batteryLevel;
        if(batteryLevelInPercent < prefs.getInt("settings_low_batt_level", 100)) hasLowBatteryWarning = 1;
        else hasLowBatteryWarning = 0;
        if(pluggedIn) hasCharger = 1;
        else hasCharger = 0;
        // Only transitions are reported. With a threshold of 20, a reading of 19 sends one low
        // warning and sets lowBatterySend, and further low readings send nothing. A later reading
        // of 25 then sends one clear message and resets the flag.
        if((hasLowBatteryWarning == 1) && (!lowBatterySend)) {
            batteryStatusNotification(hasLowBatteryWarning, (byte)hasCharger, ++mCommand_ID_Client);
            lowBatterySend = true;
        }
        if((hasLowBatteryWarning == 0) && (lowBatterySend)) {
            batteryStatusNotification(hasLowBatteryWarning, (byte)hasCharger, ++mCommand_ID_Client);
            lowBatterySend = false;
        }
        // Listeners get every reading, not just threshold crossings.
        for(int i = 0; i < ctclient_service_listeners.size(); i++ )
            ctclient_service_listeners.get(i).onBatteryChanged(batteryLevel, pluggedIn);
    }

    @Override
    public void onRSSIChanged(String strength) {
        // Stored only; the value goes out with the next phone status message.
        rssiGSM = strength;
    }

    @Override
    public void onLocationChanged(String cellid, String lac) {
        // For cell ID 1234 and LAC 56 this yields "CID = 1234;LAC = 56".
        cellGSM = "CID = "+ cellid + ";LAC = " + lac;
    }

    /**
     * The light, proximity, temperature and service state callbacks are required by the listener
     * interfaces but ignored here.
     */
    @Override
    public void onLightChanged(float sensitivity) {
    }

    @Override
    public void onProximityChanged(float distance) {
    }

    @Override
    public void onTemperatureChanged(float degrees) {
    }

    @Override
    public void onServiceStateChanged(int state) {
    }

    /**
     * Binds ctClient first and the four managers after it. Each binding completes asynchronously
     * in its connection callback, so none of these services can be used yet when this method
     * returns.
     */
    private void doBindServices() {
        Intent i = new Intent(this, ctClient.class);
        bindService(i, mctClientConnection, Context.BIND_AUTO_CREATE);
        i = new Intent(this, Settings_Manager.class);
        bindService(i, mSettingsManagerConnection, Context.BIND_AUTO_CREATE);
        i = new Intent(this, AlarmHandler.class);
        bindService(i, mAlarmHandlerConnection, Context.BIND_AUTO_CREATE);
        i = new Intent(this, Group_Manager.class);
        bindService(i, mGroupManagerConnection, Context.BIND_AUTO_CREATE);
        i = new Intent(this, Contact_Manager.class);
        bindService(i, mContactPersonManagerConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindServices() {
        // Each connection is unbound only if its callback ran. The matching onServiceDisconnected
        // is then called by hand to drop listeners and references, and the flag is cleared so a
        // second call does nothing.
        if (mIsBound_CL) {
            unbindService(mctClientConnection);
            mctClientConnection.onServiceDisconnected(null);
            mIsBound_CL = false;
        }
        if (mIsBound_SM) {
            unbindService(mSettingsManagerConnection);
            mSettingsManagerConnection.onServiceDisconnected(null);
            mIsBound_SM = false;
        }
        if (mIsBound_AM) {
            unbindService(mAlarmHandlerConnection);
            mAlarmHandlerConnection.onServiceDisconnected(null);
            mIsBound_AM = false;
        }
        if (mIsBound_GM) {
            unbindService(mGroupManagerConnection);
            mGroupManagerConnection.onServiceDisconnected(null);
            mIsBound_GM = false;
        }
        if (mIsBound_CM) {
            unbindService(mContactPersonManagerConnection);
            mContactPersonManagerConnection.onServiceDisconnected(null);
            mIsBound_CM = false;
        }
    }

    /**
     * Interface for listening on events from the ctClient service
     * Defines what actually happens when an event is triggered in ctClient service
     */
    @Override
    public void onDataReceived(ctClientMessage message) {
        ctClientMessage.Element element;
        short commandID = 0;
        String unitID;
        unitID = "";
        if (LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "onDataReceived Event received");
        // The first block does ack bookkeeping: a server ack releases the matching queued packet,
        // and any other packet of CLIENT_TYPE is answered with an ack. A parse error here is
        // logged, and the subtype switch below still runs.
        try {
            int sequenceNumberRcv;
            // The command ID is little-endian in payload bytes 2 and 3: 0x34 at index 2 and 0x12
            // at index 3 give 0x1234, which is 4660. A payload shorter than 4 bytes throws and is
            // caught below.
            commandID = (short)((message.getPayload()[3] << 8)&0xFF00 | (message.getPayload()[2])&0xFF);
            element = message.getElement(message.getPayload(), 1);
            // Element 1 is taken as the unit ID only when it is a string element (type 10); the
            // ack handling runs only if this matches settings_unit_phone.
            if (element.Type == 10) unitID = (String) element.Data.get(0);
            if(LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Packet [" + Short.toString(message.getType()) + "," + Short.toString(message.getSType()) + "] with Command ID: " + Short.toString(commandID) + " received");
            if ((message.getType() == CLIENT_TYPE) && (message.getSType() == CTLINK_ACK_SERVER_TO_CLIENT_SUBTYPE)) {
                if (unitID.equals(prefs.getString("settings_unit_phone", ""))) {
                    try {
                        // The iterator's remove lets the queue change while it is being walked.
                        // Each queued packet whose tag ID equals the acked command ID has its
                        // retry timer stopped and is removed.
                        Iterator<ctClientMessage> iter = mctClientService.getPacketOutList().iterator();
                        while (iter.hasNext()) {
                            ctClientMessage storedmessage = iter.next();
                            if (commandID == storedmessage.getTagID()) {
                                storedmessage.stopTimer();
                                iter.remove();
                                if (LogService.LOG_DEBUG)
                                    LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Packet removed from stack - ack received");
                                // After a removal, the packet now at the head of the queue gets
                                // its timer started, so the next queued packet begins its retry
                                // countdown.
                                if (mctClientService.getPacketOutList().size() > 0) {
                                    mctClientService.getPacketOutList().get(0).startTimer();
                                    if (LogService.LOG_DEBUG)
                                        LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Timer started on next packet in queue");
                                }
                            }
                        }
                    } catch (Exception exc) {
                        LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Data from queue remove failed exception: " + exc.getMessage());
                    }
                }
            }
            if ((message.getType() == CLIENT_TYPE) && (message.getSType() != CTLINK_ACK_SERVER_TO_CLIENT_SUBTYPE)) {
                if (unitID.equals(prefs.getString("settings_unit_phone", ""))) {
                    // The ack reply carries three elements: the received command ID, this unit's
                    // ID and a sequence number fixed at 0.
                    ctClientMessage message2 = new ctClientMessage();
                    // Element is an inner class of ctClientMessage, so a throwaway message
                    // instance is created just to construct each element.
                    ctClientMessage.Element dd = (new ctClientMessage()).new Element<Short>();
                    dd.Type = 4;
                    dd.Data.add(0, commandID);
                    message2.addItem(dd);
                    ctClientMessage.Element dd1 = (new ctClientMessage()).new Element<String>();
                    dd1.Type = 10;
                    dd1.Data.add(0, prefs.getString("settings_unit_phone", ""));
                    message2.addItem(dd1);
                    ctClientMessage.Element dd2 = (new ctClientMessage()).new Element<Short>();
                    dd2.Type = 4;
                    sequenceNumberRcv = 0;
                    dd2.Data.add(0, (short)sequenceNumberRcv);
                    message2.addItem(dd2);
                    message2.setType(CLIENT_TYPE);
                    message2.setSType(CTLINK_ACK_CLIENT_TO_SERVER_SUBTYPE);
                    // Ack replies are sent with the ack flag off, whereas every notification
                    // builder below turns it on.
                    message2.setAckFlag(false);
                    message2.setCrypto(mCrypto);
                    message2.setRetry(pSEND_RETRY_COUNT);
                    message2.setRetryTimeOut(SEND_RETRY_TIMEOUT);
                    // The tag ID repeats the received command ID and the destination is the
                    // sender's tag source, so the ack refers back to the packet it answers.
                    message2.setTagID(commandID);
                    message2.setTagDestination(message.getTagSource());
                    message2.setTagSource((byte) 1);
                    mctClientService.sendData(message2);
                }
            }
        } catch (Exception e) {
            LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error parsing received packet: " + e.getMessage());
        }
        Context context = this.getApplicationContext();
        // The switch looks only at the subtype, not the type, and runs even if the ack block above
        // threw.
        switch (message.getSType()) {
            case ALARMREQUESTNOTIFICATION: {
                Alarm_Message	aMessage;
                if (isConnected) {
                    int			status;
                    String		pUnitID;
                    String		pName;
                    String		pCIN;
                    String		pAlarmDesc;
                    String		pPhoneNumber;
                    String		pDetails;
                    int			pAlarmType;
                    int			pSequenceNumber1;
                    int			pSequenceNumber2;
                    int			pAlarmFlags;
                    status = 0;
                    // Fields are read by position. status counts every element, and a field is
                    // taken only when the element at its expected position has the expected type:
                    // 4 for the command ID, 10 for strings and 7 for integers.
                    int txno = message.getNumberOfElements(message.getPayload());
                    pUnitID = "";
                    pName = "";
                    pCIN = "";
                    pAlarmDesc = "";
                    pPhoneNumber = "";
                    pDetails = "";
                    pAlarmType = 0;
                    pSequenceNumber1 = 0;
                    pSequenceNumber2 = 0;
                    pAlarmFlags = 0;
                    for(int i = 0; i < txno; i++) {
                        element = message.getElement(message.getPayload(), i);
                        if (element.Type == 4 && status == 0)
                            commandID = (Short) element.Data.get(0);
                        if (element.Type == 10 && status == 1)
                            pUnitID = (String) element.Data.get(0);
                        if (element.Type == 10 && status == 2)
                            pCIN = (String) element.Data.get(0);
                        if (element.Type == 7 && status == 3)
                            pSequenceNumber1 = (Integer) element.Data.get(0);
                        if (element.Type == 7 && status == 4)
                            pAlarmType = (Integer) element.Data.get(0);
                        if (element.Type == 7 && status == 5)
                            pSequenceNumber2 = (Integer) element.Data.get(0);
                        if (element.Type == 10 && status == 6)
                            pName = (String) element.Data.get(0);
                        if (element.Type == 10 && status == 7)
                            pAlarmDesc = (String) element.Data.get(0);
                        if (element.Type == 10 && status == 8)
                            pPhoneNumber = (String) element.Data.get(0);
                        if (element.Type == 10 && status == 9)
                            pDetails = (String) element.Data.get(0);
                        if (element.Type == 7 && status == 10)
                            pAlarmFlags = (Integer) element.Data.get(0);
                        status++;
                    }
                    // Exactly 11 elements are required; a request with 10 or 12 elements is
                    // dropped even if every field parsed.
                    if(status == 11) {
                        ctHeader conHeader;
                        aMessage = new Alarm_Message();
                        conHeader = new ctHeader();
                        // The sender's tag source comes from the header, and
                        // onAlarmResponseNotification later uses it as the reply destination.
                        conHeader.parseHeader(message.getHeader());
                        aMessage.TagSourceRcv = conHeader.getTagSource();
                        aMessage.Command_ID = commandID;
                        aMessage.UniqueID = pUnitID;
                        aMessage.Costumer_ID = pCIN;
                        aMessage.Alarm_ID = pSequenceNumber1;
                        // fromValue maps the integer alarm type onto the enum; what unknown values
                        // become depends on that method.
                        aMessage.Alarm_Type = Alarm_Message.AlarmTypes.fromValue(pAlarmType);
                        aMessage.AlarmTime = pSequenceNumber2;
                        aMessage.Name = pName;
                        aMessage.Address = pAlarmDesc;
                        aMessage.ClientPhoneNumber = pPhoneNumber;
                        aMessage.Details = pDetails;
                        aMessage.Alarm_Flags = pAlarmFlags;
                        // Each sink listener gets the same Alarm_Message instance.
                        for(int i = 0; i < serversink_listeners.size(); i++ )
                            serversink_listeners.get(i).onAlarmRequestNotification(aMessage);
                    }
                }
                break;
            }
            case GROUPUPDATERESPONSE: {
                // Needs more than 2 elements, so at least the command ID, unit ID and list type
                // must be present.
                if (isConnected && message.getNumberOfElements(message.getPayload()) > 2) {
                    int			status;
                    int			itemIndex;
                    int			pGroupListType;
                    int			pMyGroupListNumbers;
                    int			pMyGroupListMembers;
                    int			pNotMyGroupListNumbers;
                    int			pNotMyGroupListMembers;
                    String		pGroupListName;
                    String		pGroupListMemberName;
                    String		pGroupListMemberPhone;
                    boolean isGroupNamePresent;
                    int sum1;
                    int sum2;
                    boolean isValid1;
                    boolean isValid2;
                    GroupList myGroups;
                    GroupList notGroups;
                    myGroups = new GroupList();
                    notGroups = new GroupList();
                    status = 0;
                    itemIndex = 0;
                    pGroupListType = 0;
                    pMyGroupListNumbers = 0;
                    pMyGroupListMembers = 0;
                    pNotMyGroupListNumbers = 0;
                    pNotMyGroupListMembers = 0;
                    pGroupListName = "";
                    isGroupNamePresent = false;
                    sum1 = 0;
                    sum2 = 0;
                    isValid1 = true;
                    isValid2 = true;
                    // Five logical fields are read: command ID, unit ID, list type, own-group
                    // count and other-group count. itemIndex advances separately because each
                    // group count is followed by nested group elements that are read inside the
                    // same iteration.
                    for(int i = 0; i < 5; i++) {
                        element = message.getElement(message.getPayload(), itemIndex++);
                        if (element.Type == 4 && status == 0)
                            commandID = (Short) element.Data.get(0);
                        if (element.Type == 10 && status == 1)
                            unitID = (String) element.Data.get(0);
                        if (element.Type == 7 && status == 2)	{
                            pGroupListType = (Integer) element.Data.get(0);
                            // A list type of 0 means members carry only a phone number; any other
                            // value means each member is a name followed by a phone number.
                            if(pGroupListType == 0) isGroupNamePresent = false;
                            else isGroupNamePresent = true;
                        }
                        if (element.Type == 7 && status == 3)
                            pMyGroupListNumbers = (Integer) element.Data.get(0);
                        // The count's groups follow directly. Each group is a name (type 10), a
                        // member count (type 7), then its members. If the count element was not an
                        // integer, the count stays 0 and no groups are read.
                        if((pMyGroupListNumbers >= 0) && (status == 3)) {
                            try {
                                // SubCategory is set only for list types 0 and 1.
                                if ((pGroupListType == 0) || (pGroupListType == 1))
                                    myGroups.SubCategory = "MY";
                                for (int i1 = 0; i1 < pMyGroupListNumbers; i1++) {
                                    GroupItem myGroupItem = new GroupItem();
                                    element = message.getElement(message.getPayload(), itemIndex++);
                                    if (element.Type == 10) {
                                        pGroupListName = (String) element.Data.get(0);
                                        // sum1 counts the name and member-count elements that had
                                        // the right type, two per well-formed group; the final
                                        // check compares it with twice the group count.
                                        sum1++;
                                    } else
                                        isValid1 = false;
                                    element = message.getElement(message.getPayload(), itemIndex++);
                                    if (element.Type == 7) {
                                        pMyGroupListMembers = (Integer) element.Data.get(0);
                                        sum1++;
                                    } else
                                        isValid1 = false;
                                    if(pMyGroupListMembers > 0) {
                                        for(int i2 = 0; i2 < pMyGroupListMembers; i2++) {
                                            if(isGroupNamePresent) {
                                                element = message.getElement(message.getPayload(), itemIndex++);
                                                pGroupListMemberName = (String) element.Data.get(0);
                                                myGroupItem.GroupMembersName.add(pGroupListMemberName);
                                                element = message.getElement(message.getPayload(), itemIndex++);
                                                pGroupListMemberPhone = (String) element.Data.get(0);
                                                myGroupItem.GroupMembersPhone.add(pGroupListMemberPhone);
                                            } else {
                                                element = message.getElement(message.getPayload(), itemIndex++);
                                                pGroupListMemberPhone = (String) element.Data.get(0);
                                                myGroupItem.GroupMembersPhone.add(pGroupListMemberPhone);
                                                // Without names, the phone number also fills the
                                                // name list, so both lists keep the same length.
                                                myGroupItem.GroupMembersName.add(pGroupListMemberPhone);
                                            }
                                        }
                                    }
                                    myGroupItem.GroupName = pGroupListName;
                                    myGroups.Groups.add(pGroupListName);
                                    myGroups.GroupsMembers.add(myGroupItem);
                                }
                            } catch (Exception e) {
                                LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error parsing GroupUpdateNotification: " + e.getMessage());
                            }
                        }
                        if (element.Type == 7 && status == 4)
                            pNotMyGroupListNumbers = (Integer) element.Data.get(0);
                        if((pNotMyGroupListNumbers >= 0) && (status == 4)) {
                            try {
                                if ((pGroupListType == 0) || (pGroupListType == 1))
                                    notGroups.SubCategory = "NOT";
                                // The other-groups list is parsed exactly like the own-groups
                                // list, with sum2 and isValid2 as its counters.
                                for (int i1 = 0; i1 < pNotMyGroupListNumbers; i1++) {
                                    GroupItem notGroupItem = new GroupItem();
                                    element = message.getElement(message.getPayload(), itemIndex++);
                                    if (element.Type == 10) {
                                        pGroupListName = (String) element.Data.get(0);
                                        sum2++;
                                    } else
                                        isValid2 = false;
                                    element = message.getElement(message.getPayload(), itemIndex++);
                                    if (element.Type == 7) {
                                        pNotMyGroupListMembers = (Integer) element.Data.get(0);
                                        sum2++;
                                    } else
                                        isValid2 = false;
                                    if(pNotMyGroupListMembers > 0) {
                                        for(int i2 = 0; i2 < pNotMyGroupListMembers; i2++) {
                                            if(isGroupNamePresent) {
                                                element = message.getElement(message.getPayload(), itemIndex++);
                                                pGroupListMemberName = (String) element.Data.get(0);
                                                notGroupItem.GroupMembersName.add(pGroupListMemberName);
                                                element = message.getElement(message.getPayload(), itemIndex++);
                                                pGroupListMemberPhone = (String) element.Data.get(0);
                                                notGroupItem.GroupMembersPhone.add(pGroupListMemberPhone);
                                            } else {
                                                element = message.getElement(message.getPayload(), itemIndex++);
                                                pGroupListMemberPhone = (String) element.Data.get(0);
                                                notGroupItem.GroupMembersPhone.add(pGroupListMemberPhone);
                                                notGroupItem.GroupMembersName.add(pGroupListMemberPhone);
                                            }
                                        }
                                    }
                                    notGroupItem.GroupName = pGroupListName;
                                    notGroups.Groups.add(pGroupListName);
                                    notGroups.GroupsMembers.add(notGroupItem);
                                }
                            } catch (Exception e) {
                                LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error parsing GroupUpdateNotification: " + e.getMessage());
                            }
                        }
                        status++;
                    }
                    // Listeners are called only when all five fields were read and every group
                    // header had the correct types. With 2 own groups and 1 other group, sum1 must
                    // be 4 and sum2 must be 2.
                    if((status == 5) && isValid1 && isValid2 && (sum1 == (pMyGroupListNumbers*2)) && (sum2 == (pNotMyGroupListNumbers*2))) {
                        for(int i = 0; i < serversink_listeners.size(); i++ )
                            serversink_listeners.get(i).onGroupUpdateResponse(myGroups, notGroups);
                    }
                }
                break;
            }
            case CONTACTPERSONRESPONSE: {
                if (isConnected) {
                    int			status;
                    String		pGroup;
                    byte		pStatus;
                    String		pContact;
                    status = 0;
                    pGroup = "";
                    pStatus = 0;
                    pContact = "";
                    int numberOfItems = message.getNumberOfElements(message.getPayload());
                    // A contact response must have exactly 4 elements: command ID, group name, a
                    // status byte (type 1) and the contact string.
                    for(int i = 0; i < numberOfItems; i++) {
                        element = message.getElement(message.getPayload(), i);
                        if (element.Type == 4 && status == 0)
                            commandID = (Short) element.Data.get(0);
                        if (element.Type == 10 && status == 1)
                            pGroup = (String) element.Data.get(0);
                        if (element.Type == 1 && status == 2)
                            pStatus = (Byte) element.Data.get(0);
                        if (element.Type == 10 && status == 3)
                            pContact = (String) element.Data.get(0);
                        status++;
                    }
                    if(status == 4) {
                        for(int i = 0; i < serversink_listeners.size(); i++ )
                            serversink_listeners.get(i).onContactPersonResponse(pGroup, pStatus, pContact);
                    }
                }
                break;
            }
            case PHONESTATUSREQUEST: {
                short pSequenceNumber1;
                // The request's command ID, read from payload bytes 2 and 3, is echoed as the
                // response's command ID instead of taking a new counter value.
                pSequenceNumber1 = (short)(((message.getPayload()[3] << 8)&0xFF00) | ((message.getPayload()[2])&0xFF));
                // Reports the stored cell and signal strings, battery percentage, power status,
                // connection count, app version and an OS string such as "Android SDK: 30 (11)",
                // with sequence number 0.
                phoneStatusNotification(cellGSM, rssiGSM , batteryLevel, powerStatus, prefs.getInt(SWANMOBILESERVICE_CONNECTION_COUNT, 0), getAppVersion(), pSequenceNumber1, "Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")", 0, true);
                break;
            }
            case SETUPRESPONSE: {
                String			tunit;
                int				tsnd_duration;
                String			tccode;
                String			tpcode;
                String			tsystemnumber;
                String			tcphone;
                String			tcsvphone;
                String			tpin;
                String			tsip_username;
                String			tsip_passwd;
                String			tsip_domain;
                String			tsip_proxy;
                int				tbatlvl_warn;
                int				tbatlvl_critical;
                int				taliveTimer;
                int				tkeepaliveTimer;
                int				tcrypto;
                int				tlocationtype;
                int				textrabutton;
                int				tuse_voip;
                int				tnativetimer;
                int				status;
                int				gapServerAliveTick;
                if (isConnected) {
                    tunit = "";
                    tccode = "";
                    tpcode = "";
                    tsystemnumber = "";
                    tcphone = "";
                    tcsvphone = "";
                    tpin = "";
                    tsip_username = "";
                    tsip_passwd = "";
                    tsip_domain = "";
                    tsip_proxy = "";
                    status = 0;
                    tsnd_duration = 0;
                    tbatlvl_warn = 0;
                    tbatlvl_critical = 0;
                    taliveTimer = 0;
                    tkeepaliveTimer = 0;
                    tcrypto = 0;
                    tlocationtype = 0;
                    textrabutton = 0;
                    tuse_voip = 0;
                    tnativetimer = 0;
                    int numberOfItems;
                    numberOfItems = message.getNumberOfElements(message.getPayload());
                    // Same positional parsing as the alarm request; element 21, the native alive
                    // tick, is optional.
                    for(int i = 0; i < numberOfItems; i++) {
                        element = message.getElement(message.getPayload(), i);
                        if (element.Type == 4 && status == 0)
                            commandID = (Short) element.Data.get(0);
                        if (element.Type == 10 && status == 1)
                            tunit = (String) element.Data.get(0);
                        if (element.Type == 7 && status == 2)
                            tsnd_duration = (int) element.Data.get(0);
                        if (element.Type == 10 && status == 3)
                            tccode = (String) element.Data.get(0);
                        if (element.Type == 10 && status == 4)
                            tpcode = (String) element.Data.get(0);
                        if (element.Type == 10 && status == 5)
                            tsystemnumber = (String) element.Data.get(0);
                        if (element.Type == 10 && status == 6)
                            tcphone = (String) element.Data.get(0);
                        if (element.Type == 10 && status == 7)
                            tcsvphone = (String) element.Data.get(0);
                        if (element.Type == 10 && status == 8)
                            tpin = (String) element.Data.get(0);
                        if (element.Type == 7 && status == 9)
                            tbatlvl_warn = (int) element.Data.get(0);
                        if (element.Type == 7 && status == 10)
                            tbatlvl_critical = (int) element.Data.get(0);
                        if (element.Type == 7 && status == 11)
                            taliveTimer = (int) element.Data.get(0);
                        if (element.Type == 7 && status == 12)
                            tkeepaliveTimer = (int) element.Data.get(0);
                        if (element.Type == 7 && status == 13) {
                            tcrypto = (int) element.Data.get(0);
                            // The crypto value takes effect for outgoing packets as soon as it is
                            // parsed.
                            mCrypto = (byte)tcrypto;
                        }
                        if (element.Type == 7 && status == 14)
                            tlocationtype = (int) element.Data.get(0);
                        if (element.Type == 7 && status == 15)
                            textrabutton = (int) element.Data.get(0);
                        if (element.Type == 7 && status == 16)
                            tuse_voip = (int) element.Data.get(0);
                        if (element.Type == 10 && status == 17)
                            tsip_username = (String) element.Data.get(0);
                        if (element.Type == 10 && status == 18)
                            tsip_passwd = (String) element.Data.get(0);
                        if (element.Type == 10 && status == 19)
                            tsip_domain = (String) element.Data.get(0);
                        if (element.Type == 10 && status == 20)
                            tsip_proxy = (String) element.Data.get(0);
                        if (element.Type == 7 && status == 21)
                            tnativetimer = (int) element.Data.get(0);
                        status++;
                    }
                    // A setup is accepted with 21 elements (no native alive tick) or 22 (with it),
                    // and only when its unit ID matches settings_unit_phone.
                    if(((status == 21) || (status == 22)) && tunit.equals(prefs.getString("settings_unit_phone", "")))	{
                        SharedPreferences.Editor editor = prefs.edit();
                        // An accepted setup resets the connection counter to 1.
                        editor.putInt(SWANMOBILESERVICE_CONNECTION_COUNT, 1);
                        editor.putInt("settings_sounddur", tsnd_duration);
                        editor.putString("settings_ccode", tccode);
                        editor.putString("settings_pcode", tpcode);
                        editor.putString("settings_system_phone", tsystemnumber);
                        editor.putString("settings_cphone", tcphone);
                        editor.putString("settings_contact_pin", tcsvphone);
                        editor.putString("settings_pin", tpin);
                        editor.putInt("settings_warning_batt_level", tbatlvl_warn);
                        editor.putInt("settings_low_batt_level", tbatlvl_critical);
                        editor.putInt("settings_alive_tick", taliveTimer);
                        editor.putInt("settings_keepalive_tick", tkeepaliveTimer);
                        editor.putInt("settings_crypto", tcrypto);
                        editor.putInt("settings_location_type", tlocationtype);
                        editor.putInt("settings_extra_button", textrabutton);
                        editor.putInt("settings_use_voip", tuse_voip);
                        editor.putString("settings_sip_username", tsip_username);
                        editor.putString("settings_sip_password", tsip_passwd);
                        editor.putString("settings_sip_domain", tsip_domain);
                        editor.putString("settings_sip_default_gateway", tsip_proxy);
                        // With only 21 elements, the stored native alive tick is left unchanged.
                        if (status == 22) {
                            editor.putInt("settings_native_alive_tick", tnativetimer);
                        }
                        // commit writes before returning, and the code below reads the new values
                        // back from prefs.
                        editor.commit();
                        // Announces the new setup to the app's TIMER_CONTROL receivers, flagged as
                        // having come over IP.
                        Intent i = new Intent();
                        i.setAction("com.renraro.swanmobile.TIMER_CONTROL");
                        i.putExtra("newSetup", true);
                        i.putExtra("newSetupFromIP", true);
                        context.sendBroadcast(i);
                        // The old periodic tick is cancelled without interrupting a run in
                        // progress, then recreated from the new settings_alive_tick; a value of 0
                        // leaves no tick scheduled.
                        if (fAPPAliveTimeout != null) {
                            fAPPAliveTimeout.cancel(false); fAPPAliveTimeout = null;
                            if (LogService.LOG_DEBUG)
                                LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Stop eventually Application layer Alive future timeouts");
                        }
                        if (prefs.getInt("settings_alive_tick", 0) > 0) {
                            AliveTick(true);
                            fAPPAliveTimeout = tTasks.scheduleAtFixedRate(tAPPAliveTimeout, 5000L, (prefs.getInt("settings_alive_tick", 0)*1000L), TimeUnit.MILLISECONDS);
                            if (LogService.LOG_DEBUG)
                                LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Application layer Alive tick started with new timeout parameter");
                        } else {
                            AliveTick(false);
                            if (LogService.LOG_DEBUG)
                                LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Application layer Alive tick stopped due to timeout = 0");
                        }
                        // The UDP keepalive tick and the server alive tick are pushed into the
                        // live ctClient. The native tick is read back from prefs, so a 21-element
                        // setup reapplies the value stored before.
                        mctClientService.setUDPKeepAliveTick(prefs.getInt("settings_keepalive_tick", 0));
                        gapServerAliveTick = prefs.getInt("settings_native_alive_tick", 0);
                        mctClientService.setctServerAliveTick(gapServerAliveTick);
                    }
                }
                break;
            }
            default:
                break;
        }
        if(LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "onDataReceived Event handled");
    }

    @Override
    public void onConnected(String remote) {
        SharedPreferences.Editor editor = prefs.edit();
        // isConnected is set before connectNotification because every builder drops packets while
        // it is false.
        isConnected = true;
        // The counter goes up by one on every connection, and both GROUP_PENDING keys are reset at
        // the same time.
        editor.putInt(SWANMOBILESERVICE_CONNECTION_COUNT, (prefs.getInt(SWANMOBILESERVICE_CONNECTION_COUNT, 0) + 1));
        editor.putBoolean(SWANMOBILESERVICE_CONNECTION_STATUS, true);
        editor.putBoolean("GROUP_PENDING", false);
        editor.putInt("GROUP_PENDING_COUNT", 0);
        editor.commit();
        connectNotification(++mCommand_ID_Client);
        // A setup request goes through the Settings Manager only when system_request is on,
        // licensing is off and the manager is already bound; the number comes from
        // system_request_system_phone.
        if (prefs.getBoolean("system_request", false) && !prefs.getBoolean("settings_use_licensing", false)) {
            if (mIsBound_SM)
                mSettingsManagerService.onSetupRequest(prefs.getString("system_request_system_phone", ""));
        }
        // Cancels any pending delayed disconnect notification. If one was armed, the outage stayed
        // within the delay, so only listeners are told and no sound or status bar change happens.
        hNotificationDelay.removeCallbacks(rNotificationDelayTimer);
        if (mNotifyDelayRunning) {
            mNotifyDelayRunning = false;
            for(int i = 0; i < ctclient_service_listeners.size(); i++ )
                ctclient_service_listeners.get(i).onConnected();
            if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Connected Notification not send - it's within the Network Notofication timeout period");
        }
        else {
            Intent iSwanmobile = new Intent(getApplicationContext(), SwanMobile.class);
            iSwanmobile.setAction(Intent.ACTION_MAIN);
            iSwanmobile.addCategory(Intent.CATEGORY_LAUNCHER);
            iSwanmobile.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            PendingIntent notificationIntent = PendingIntent.getActivity(getApplicationContext(), 0,iSwanmobile, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "SWANMOBILE_CONNECTION_CHANNEL_ID")
                    .setSmallIcon(R.drawable.tunstallconnect)
                    .setContentTitle(getString(R.string.notification_content_title))
                    .setContentText(getString(R.string.notification_content_connected))
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setContentIntent(notificationIntent);
            // Notification id 1 replaces the foreground or disconnected notification that uses the
            // same id.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
            notificationManager.notify(1, builder.build());
            // The connect sound plays through playnotification, which honours the sound
            // preference.
            playnotification(R.raw.ct_connect);
            for(int i = 0; i < ctclient_service_listeners.size(); i++ )
                ctclient_service_listeners.get(i).onConnected();
            if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Connected Notification send");
            if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Swan color set to GREEN - Connection status: " + prefs.getBoolean(SWANMOBILESERVICE_CONNECTION_STATUS, false));
        }
        Intent i = new Intent();
        i.setAction("com.renraro.swanmobile.DISCONNECT_EVENT_STATUS");
        i.putExtra("Connection_Update", ConnectionStatus.CONNECTED.toString());
        i.putExtra("IP_Addr", getIPAddress());
        sendBroadcast(i);
        if(LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "onConnected Event");
        if(LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Connected to remote host: " + remote);
    }

    @Override
    public void onDisconnected(String remote) {
        // Cleared first, so any packet built from here on is dropped rather than sent.
        isConnected = false;
        for(int i = 0; i < ctclient_service_listeners.size(); i++ )
            ctclient_service_listeners.get(i).onDisconnected();
        Intent i = new Intent();
        i.setAction("com.renraro.swanmobile.DISCONNECT_EVENT_STATUS");
        i.putExtra("Connection_Update", ConnectionStatus.DISCONNECTED.toString());
        i.putExtra("IP_Addr", getIPAddress());
        sendBroadcast(i);
        // A nonzero PREF_NOTIFICATION_SETTING delays the disconnect notification by
        // PREF_DISCONNECT_NOTIFICATION_DELAY seconds (30 gives 30000 ms), so a quick reconnect can
        // cancel it. Otherwise it is shown at once, without the Disconnectbox dialog.
        if (prefs.getInt("PREF_NOTIFICATION_SETTING", 0) != 0) {
            // The worker thread only sets the flag and posts; the Handler delivers
            // rNotificationDelayTimer on the thread that created it in onCreate. Removing
            // callbacks first keeps at most one notification pending across repeated disconnects.
            Runnable startNetworkdelay = new Runnable() {	public void run() {
                mNotifyDelayRunning = true;
                hNotificationDelay.removeCallbacks(rNotificationDelayTimer);
                hNotificationDelay.postDelayed(rNotificationDelayTimer, (prefs.getInt("PREF_DISCONNECT_NOTIFICATION_DELAY", 0) * 1000));
            }};
            (new Thread(startNetworkdelay)).start();
            if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Notification delay timer started with timeout: " + Integer.toString(prefs.getInt("PREF_DISCONNECT_NOTIFICATION_DELAY", 0)) + " sec.");
        }
        else sendDisconnectNotification(false);
        if(LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "onDisconnected Event");
    }

    @Override
    public void onConnectionChange(String address, String port, Integer status) {
        if(LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "onConnectionChange Event");
    }

    /**
     * Interface for listening on events from the ctClient service
     * Defines what actually happens when an event is triggered in ctClient service
     */
    @Override
    public void onAliveResponse() {
        if(LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "onAliveResponse Event");
    }

    @Override
    public void onUDPAliveReadyToSend() {
        // ctClient calls this when it is ready for a UDP keepalive; the packet is rebuilt each
        // time with an incremented counter.
        updateAndSendKeepAliveCount();
    }

    /**
     * Interface for listening on events from the ctClient service
     * Defines what actually happens when an event is triggered in ctClient service
     */
    @Override
    public void onLogMessage(String type, String sub_type, String message) {
        // ctClient log lines are written only when LogService.LOG_DEBUG is set, regardless of
        // mLogSetting.
        if (LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog(type, sub_type, message);
    }

    private void nfcDiscoveredNotification(short commandID, String pIDS) {
        String			unitID;
        byte			tagSource;
        ctClientMessage message = new ctClientMessage();
        ctClientMessage.Element dd;
        // Every builder follows this layout: element 0 is the command ID (type 4), element 1 is
        // this unit's ID (type 10), then the message-specific elements follow. The tag ID equals
        // the command ID, so the server's ack can be matched to the queued packet in
        // onDataReceived.
        unitID = prefs.getString("settings_unit_phone", "");
        dd = (new ctClientMessage()).new Element<Short>();
        dd.Type = 4;
        dd.Data.add(0, commandID);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<String>();
        dd.Type = 10;
        dd.Data.add(0, unitID);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<String>();
        dd.Type = 10;
        dd.Data.add(0, pIDS);
        message.addItem(dd);
        // Sent with the ack flag on, the current crypto setting and the retry settings, to
        // destination tag 0 from source tag 1; the tagSource variable is reused for both.
        message.setType(CLIENT_TYPE);
        message.setSType(NFCDISCOVEREDNOTIFICATION_SUBTYPE);
        message.setAckFlag(true);
        message.setCrypto(mCrypto);
        message.setRetry(pSEND_RETRY_COUNT);
        message.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        message.setTagID(commandID);	tagSource = 0;
        message.setTagDestination(tagSource);
        tagSource = 1;
        message.setTagSource(tagSource);
        // When not connected, the message is discarded rather than queued for later.
        if(isConnected)
            mctClientService.sendData(message);
    }

    /**
     * Sends the alarm outcome as command ID, unit ID, alarm ID (type 7) and status byte (type 1).
     * Unlike the other builders, it addresses the reply to the given tag rather than to 0.
     */
    private void alarmResponseNotification(short commandID, int alarmID, int status, byte destinationTagID) {
        String			unitID;
        ctClientMessage message = new ctClientMessage();
        ctClientMessage.Element dd;
        unitID = prefs.getString("settings_unit_phone", "");
        dd = (new ctClientMessage()).new Element<Short>();
        dd.Type = 4;
        dd.Data.add(0, commandID);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<String>();
        dd.Type = 10;
        dd.Data.add(0, unitID);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<Integer>();
        dd.Type = 7;
        dd.Data.add(0, alarmID);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<Byte>();
        dd.Type = 1;
        dd.Data.add(0, (byte) status);
        message.addItem(dd);
        message.setType(CLIENT_TYPE);
        message.setSType(ALARMRESPONSENOTIFICATION_SUBTYPE);
        message.setAckFlag(true);
        message.setCrypto(mCrypto);
        message.setRetry(pSEND_RETRY_COUNT);
        message.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        message.setTagID(commandID);
        message.setTagDestination(destinationTagID);
        message.setTagSource((byte) 1);
        if(isConnected)
            mctClientService.sendData(message);
    }

    /**
     * Same four-element layout as the alarm response, but with a fresh command ID and destination
     * tag 0.
     */
    private void archivedAlarmNotification(short commandID, int alarmID, int status) {
        String			unitID;
        byte			tagSource;
        ctClientMessage message = new ctClientMessage();
        ctClientMessage.Element dd;
        unitID = prefs.getString("settings_unit_phone", "");
        dd = (new ctClientMessage()).new Element<Short>();
        dd.Type = 4;
        dd.Data.add(0, commandID);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<String>();
        dd.Type = 10;
        dd.Data.add(0, unitID);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<Integer>();
        dd.Type = 7;
        dd.Data.add(0, alarmID);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<Byte>();
        dd.Type = 1;
        dd.Data.add(0, (byte) status);
        message.addItem(dd);
        message.setType(CLIENT_TYPE);
        message.setSType(ARCHIVEDALARMNOTIFICATION_SUBTYPE);
        message.setAckFlag(true);
        message.setCrypto(mCrypto);
        message.setRetry(pSEND_RETRY_COUNT);
        message.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        message.setTagID(commandID);
        tagSource = 0;
        message.setTagDestination(tagSource);
        tagSource = 1;
        message.setTagSource(tagSource);
        if(isConnected)
            mctClientService.sendData(message);
    }

    /**
     * After the command ID and unit ID come the type, flag and status bytes, in that order. When
     * at least one group list is given, a count element and the group names follow for each list,
     * with a null list counting as 0. With both lists null, the message ends after the status
     * byte.
     */
    private void groupUpdateNotification(short commandID, int pType, int pStatus, int pFlag, ArrayList<GroupItem> myGroup, ArrayList<GroupItem> notMyGroup) {
        int				sum1;
        int				sum2;
        String			unitID;
        byte			tagSource;
        ctClientMessage message = new ctClientMessage();
        ctClientMessage.Element dd;
        unitID = prefs.getString("settings_unit_phone", "");
        if((myGroup == null) && (notMyGroup == null)) {	sum1 = 0;		sum2 = 0;		}
        else {
            if(myGroup != null) sum1 = myGroup.size();
            else sum1 = 0;
            if(notMyGroup != null) sum2 = notMyGroup.size();
            else sum2 = 0;
        }
        dd = (new ctClientMessage()).new Element<Short>();
        dd.Type = 4;
        dd.Data.add(0, commandID);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<String>();
        dd.Type = 10;
        dd.Data.add(0, unitID);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<Byte>();
        dd.Type = 1;
        dd.Data.add(0, (byte) pType);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<Byte>();
        dd.Type = 1;
        dd.Data.add(0, (byte) pFlag);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<Byte>();
        dd.Type = 1;
        dd.Data.add(0, (byte) pStatus);
        message.addItem(dd);
        if((myGroup != null) || (notMyGroup != null)) {
            ctClientMessage.Element dd1;
            dd1 = (new ctClientMessage()).new Element<Integer>();
            dd = (new ctClientMessage()).new Element<String>();
            dd1.Type = 7;
            dd1.Data.add(0, sum1);
            message.addItem(dd1);
            for(int i = 0; i < sum1; i++) {
                dd.Type = 10;
                dd.Data.add(0, myGroup.get(i).GroupName);
                message.addItem(dd);
            }
            dd1.Type = 7;
            dd1.Data.add(0, sum2);
            message.addItem(dd1);
            for(int i = 0; i < sum2; i++) {
                dd.Type = 10;
                dd.Data.add(0, notMyGroup.get(i).GroupName);
                message.addItem(dd);
            }
        }
        message.setType(CLIENT_TYPE);
        message.setSType(GROUPUPDATENOTIFICATION_SUBTYPE);
        message.setAckFlag(true);
        message.setCrypto(mCrypto);
        message.setRetry(pSEND_RETRY_COUNT);
        message.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        message.setTagID(commandID);
        tagSource = 0;
        message.setTagDestination(tagSource);
        tagSource = 1;
        message.setTagSource(tagSource);
        if(isConnected)
            mctClientService.sendData(message);
    }

    /**
     * Elements are the command ID, unit ID, status byte, then the group name.
     */
    private void contactPersonNotification(short commandID, int pStatus, String pGroup) {
        String			unitID;
        byte			tagSource;
        ctClientMessage message = new ctClientMessage();
        ctClientMessage.Element dd;
        unitID = prefs.getString("settings_unit_phone", "");
        dd = (new ctClientMessage()).new Element<Short>();
        dd.Type = 4;
        dd.Data.add(0, commandID);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<String>();
        dd.Type = 10;
        dd.Data.add(0, unitID);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<Byte>();
        dd.Type = 1;
        dd.Data.add(0, (byte) pStatus);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<String>();
        dd.Type = 10;
        dd.Data.add(0, pGroup);
        message.addItem(dd);
        message.setType(CLIENT_TYPE);
        message.setSType(CONTACTPERSONNOTIFICATION_SUBTYPE);
        message.setAckFlag(true);
        message.setCrypto(mCrypto);
        message.setRetry(pSEND_RETRY_COUNT);
        message.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        message.setTagID(commandID);
        tagSource = 0;
        message.setTagDestination(tagSource);
        tagSource = 1;
        message.setTagSource(tagSource);
        if(isConnected)
            mctClientService.sendData(message);
    }

    /**
     * Elements are the command ID, unit ID, alarm type and location type as integers, then the
     * location text chosen in onRaiseAlarmNotification.
     */
    private void raiseAlarmNotification(int pType, int pLocationType, String pNFCGPSGSM, short cid) {
        String			unitID;
        ctClientMessage message = new ctClientMessage();
        ctClientMessage.Element dd;
        byte			tagSource;
        unitID = prefs.getString("settings_unit_phone", "");
        dd = (new ctClientMessage()).new Element<Short>();
        dd.Type = 4;
        dd.Data.add(0, cid);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<String>();
        dd.Type = 10;
        dd.Data.add(0, unitID);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<Integer>();
        dd.Type = 7;
        dd.Data.add(0, pType);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<Integer>();
        dd.Type = 7;
        dd.Data.add(0, pLocationType);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<String>();
        dd.Type = 10;
        dd.Data.add(0, pNFCGPSGSM);
        message.addItem(dd);
        message.setType(CLIENT_TYPE);
        message.setSType(RAISEALARMNOTIFICATION_SUBTYPE);
        message.setAckFlag(true);
        message.setCrypto(mCrypto);
        message.setRetry(pSEND_RETRY_COUNT);
        message.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        message.setTagID(cid);
        tagSource = 0;
        message.setTagDestination(tagSource);
        tagSource = 1;
        message.setTagSource(tagSource);
        if(isConnected)
            mctClientService.sendData(message);
    }

    /**
     * Carries only the command ID and unit ID; onConnected sends it on every connection.
     */
    private void connectNotification(short commandID) {
        String			unitID;
        byte			tagSource;
        ctClientMessage message = new ctClientMessage();
        ctClientMessage.Element dd;
        unitID = prefs.getString("settings_unit_phone", "");
        dd = (new ctClientMessage()).new Element<Short>();
        dd.Type = 4;
        dd.Data.add(0, commandID);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<String>();
        dd.Type = 10;
        dd.Data.add(0, unitID);
        message.addItem(dd);
        message.setType(CLIENT_TYPE);
        message.setSType(CONNECTNOTIFICATION_SUBTYPE);
        message.setAckFlag(true);
        message.setCrypto(mCrypto);
        message.setRetry(pSEND_RETRY_COUNT);
        message.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        message.setTagID(commandID);
        tagSource = 0;
        message.setTagDestination(tagSource);
        tagSource = 1;
        message.setTagSource(tagSource);
        if(isConnected)
            mctClientService.sendData(message);
    }

    /**
     * Two-element packet with the setup subtype, sent each time onSetupNotification runs.
     */
    private void setupNotification(short commandID) {
        String			unitID;
        byte			tagDestination;
        ctClientMessage message = new ctClientMessage();
        ctClientMessage.Element dd;
        unitID = prefs.getString("settings_unit_phone", "");
        dd = (new ctClientMessage()).new Element<Short>();
        dd.Type = 4;	dd.Data.add(0, commandID);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<String>();
        dd.Type = 10;		dd.Data.add(0, unitID);
        message.addItem(dd);
        message.setType(CLIENT_TYPE);					message.setSType(SETUPNOTIFICATION_SUBTYPE);
        message.setAckFlag(true);						message.setCrypto(mCrypto);
        message.setRetry(pSEND_RETRY_COUNT);			message.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        message.setTagID(commandID);	tagDestination = 0;
        message.setTagDestination(tagDestination);
        tagDestination = 1;
        message.setTagSource(tagDestination);
        if(isConnected)
            mctClientService.sendData(message);
    }

    /**
     * Same two-element layout as setupNotification, but with the alive subtype.
     */
    private void aliveNotification(short commandID) {
        String			unitID;
        byte			tagSource;
        ctClientMessage message = new ctClientMessage();
        ctClientMessage.Element dd;
        unitID = prefs.getString("settings_unit_phone", "");
        dd = (new ctClientMessage()).new Element<Short>();
        dd.Type = 4;	dd.Data.add(0, commandID);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<String>();
        dd.Type = 10;		dd.Data.add(0, unitID);
        message.addItem(dd);
        message.setType(CLIENT_TYPE);					message.setSType(ALIVENOTIFICATION_SUBTYPE);
        message.setAckFlag(true);						message.setCrypto(mCrypto);
        message.setRetry(pSEND_RETRY_COUNT);			message.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        message.setTagID(commandID);	tagSource = 0;
        message.setTagDestination(tagSource);
        tagSource = 1;
        message.setTagSource(tagSource);
        if(isConnected)
            mctClientService.sendData(message);
    }

    /**
     * Ten elements in order: command ID, unit ID, cell text, signal text, battery and power bytes,
     * connection count, app version, OS string and sequence number; the percentage is narrowed to
     * a byte.
     */
    private void phoneStatusNotification(String pCellID, String pRSSI, int pPercentage, byte pStatus, int pNumberOfServerConnections, String pVersionNumber, short cid, String pOSVersionNumber, int sequence_number, boolean isResponse)
    {
        String			unitID;
        unitID   = prefs.getString("settings_unit_phone", "");
        // These calls discard their results. Each throws NullPointerException on a null string, so
        // a null argument fails here before any message is built.
        unitID.length();
        pCellID.length();
        pRSSI.length();
        pVersionNumber.length();
        byte			tagDestination;
        ctClientMessage message = new ctClientMessage();
        ctClientMessage.Element dd;
        dd = (new ctClientMessage()).new Element<Short>();
        dd.Type = 4;	dd.Data.add(0, cid);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<String>();
        dd.Type = 10;		dd.Data.add(0, unitID);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<String>();
        dd.Type = 10;		dd.Data.add(0, pCellID);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<String>();
        dd.Type = 10;		dd.Data.add(0, pRSSI);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<Byte>();
        dd.Type = 1;		dd.Data.add(0, (byte) pPercentage);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<Byte>();
        dd.Type = 1;		dd.Data.add(0, pStatus);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<Integer>();
        dd.Type = 7;		dd.Data.add(0, pNumberOfServerConnections);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<String>();
        dd.Type = 10;		dd.Data.add(0, pVersionNumber);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<String>();
        dd.Type = 10;		dd.Data.add(0, pOSVersionNumber);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<Integer>();
        dd.Type = 7;		dd.Data.add(0, sequence_number);
        message.addItem(dd);
        message.setType(CLIENT_TYPE);					message.setSType(PHONESTATUSNOTIFICATION_SUBTYPE);
        message.setAckFlag(true);						message.setCrypto(mCrypto);
        message.setRetry(pSEND_RETRY_COUNT);			message.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        message.setTagID(cid);
        tagDestination = 0;	message.setTagDestination(tagDestination);

        tagDestination = 1;			message.setTagSource(tagDestination);
        if(isConnected)
            mctClientService.sendData(message);
    }

    /**
     * Elements are the command ID, unit ID, low battery flag (1 low, 0 cleared) and charger flag.
     */
    private void batteryStatusNotification(int pLowBattery, byte pStatus, short cid) {
        String			unitID;
        ctClientMessage message = new ctClientMessage();
        ctClientMessage.Element dd;
        byte			tagSource;
        unitID = prefs.getString("settings_unit_phone", "");
        dd = (new ctClientMessage()).new Element<Short>();
        dd.Type = 4;	dd.Data.add(0, cid);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<String>();
        dd.Type = 10;		dd.Data.add(0, unitID);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<Byte>();
        dd.Type = 1;		dd.Data.add(0, (byte) pLowBattery);
        message.addItem(dd);
        dd = (new ctClientMessage()).new Element<Byte>();
        dd.Type = 1;		dd.Data.add(0, pStatus);
        message.addItem(dd);
        message.setType(CLIENT_TYPE);					message.setSType(BATTERYSTATUSNOTIFICATION_SUBTYPE);
        message.setAckFlag(true);						message.setCrypto(mCrypto);
        message.setRetry(pSEND_RETRY_COUNT);			message.setRetryTimeOut(SEND_RETRY_TIMEOUT);
        message.setTagID(cid);	tagSource = 0;
        message.setTagDestination(tagSource);
        tagSource = 1;
        message.setTagSource(tagSource);
        if(isConnected)
            mctClientService.sendData(message);
    }

    /**
     * Only builds or clears the tick task. Scheduling and cancelling are done by the callers
     * through fAPPAliveTimeout, so clearing the field alone does not stop a task that is already
     * scheduled.
     */
    public void AliveTick(boolean activate) {
        if(activate) {
            tAPPAliveTimeout = null;
            tAPPAliveTimeout = new Runnable() {	public void run() {
                if(LogService.LOG_DEBUG)
                    LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "SwanMobile Application Layer Alive tick");
                // Ticks while disconnected do nothing and leave the counter unchanged.
                if(isConnected) {
                    tcp_keepalive_count++;
                    // Each tick sends a phone status with a fresh command ID and the tick count as
                    // sequence number; the response to a server request uses 0 instead.
                    phoneStatusNotification(cellGSM, rssiGSM , batteryLevel, powerStatus, prefs.getInt(SWANMOBILESERVICE_CONNECTION_COUNT, 0), getAppVersion(), ++mCommand_ID_Client, "Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")", tcp_keepalive_count, false);
                }
            }};
        }
        else {
            tAPPAliveTimeout = null;
        }
    }

    private void playnotification(int sound) {
        try {
            int savedVolume;
            final int originalVolume;
            int maxVolume;
            // Nothing plays when PREF_SOUND_CHK_BOX is off. Otherwise the music stream volume is
            // set from PREF_VOLUME_SETTING for the sound and restored when it completes.
            if(prefs.getBoolean("PREF_SOUND_CHK_BOX", true)) {
                audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                savedVolume = prefs.getInt("PREF_VOLUME_SETTING", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                // Limit the volume to 75% of the stream maximum
                if(savedVolume/(float)maxVolume > 0.75f) savedVolume = (int)((float)maxVolume * 0.75f);
                // With a stream maximum of 15 and a saved 15, the ratio 1.0 exceeds the cap, so 11
                // is used (11.25 truncated).
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume , 0);
                if(pMediaPlayer != null) {
                    // The previous player is released first, so only one sound plays at a time and
                    // its resources are freed.
                    pMediaPlayer.release(); pMediaPlayer = null;
                }
                // MediaPlayer.create returns null when the sound cannot be prepared; the exception
                // that follows is caught and logged below.
                pMediaPlayer = MediaPlayer.create(this, sound);
                pMediaPlayer.setLooping(false);
                pMediaPlayer.start();
                // The listener is attached after start; originalVolume is final so the callback
                // can use it to restore the volume.
                pMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {public void onCompletion(MediaPlayer arg0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                    if(LogService.LOG_DEBUG)
                        LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "ctClientSwanMobileService Sound notification completed");
                }});
            }
        }
        catch (Exception e) {
            LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting MediaPlayer: " + e.getMessage());
        }
    }

    private void sendDisconnectNotification(boolean sound) {
        SharedPreferences.Editor editor = prefs.edit();
        // The stored status is set to false before the notification goes up.
        editor.putBoolean(SWANMOBILESERVICE_CONNECTION_STATUS, false);
        editor.commit();
        Intent iSwanmobile = new Intent(getApplicationContext(), SwanMobile.class);
        iSwanmobile.setAction(Intent.ACTION_MAIN);
        iSwanmobile.addCategory(Intent.CATEGORY_LAUNCHER);
        iSwanmobile.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent notificationIntent = PendingIntent.getActivity(getApplicationContext(), 0,iSwanmobile, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "SWANMOBILE_CONNECTION_CHANNEL_ID")
                .setSmallIcon(R.drawable.tunstalldisconnect)
                .setContentTitle(getString(R.string.notification_content_title))
                .setContentText(getString(R.string.notification_content_disconnected))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(notificationIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        notificationManager.notify(1, builder.build());
        if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "ctClientSwanMobileService Disconnect Statusbar Notification send");
        if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Swan color set to RED - Connection status: " + prefs.getBoolean(SWANMOBILESERVICE_CONNECTION_STATUS, false));
        // The disconnect sound plays on both paths; the parameter only controls the dialog.
        playnotification(R.raw.ct_disconnect);
        if (sound) {
            // The Disconnectbox activity receives its icon, texts and vibration timing in one
            // nested Bundle. Unset vibration settings default to 600, 400 and 5000 for on, off and
            // sleep.
            Bundle dd = new Bundle(); Intent dbox = new Intent(getApplicationContext(), Disconnectbox.class);
            dd.putInt("Disconnect_Icon", R.drawable.alert);
            dd.putString("Disconnect_Text", getString(R.string.warning_disconnect_text));
            dd.putString("Disconnect_OK_Button_Text", getString(R.string.warning_disconnect_button_text));
            dd.putBoolean("Disconnect_OK_Vibrate", false);
            dd.putInt("Disconnect_Vibrate_On",  prefs.getInt("PREF_DISCONNECT_VIBRATE_ON", 600));
            dd.putInt("Disconnect_Vibrate_Off", prefs.getInt("PREF_DISCONNECT_VIBRATE_OFF", 400));
            dd.putInt("Disconnect_Vibrate_Sleep", prefs.getInt("PREF_DISCONNECT_VIBRATE_SLEEP", 5000));
            dd.putBoolean("Disconnect_Vibrate_OK_Button", prefs.getBoolean("PREF_DISCONNECT_VIBRATE_OK_BUTTON", false));
            dbox.putExtra("disconnectMessage", dd);
            // A service has no activity task, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            dbox.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dbox);
            if(LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "ctClientSwanMobileService Disconnect Notification broadcasted");
        }
    }

    private void updateAndSendKeepAliveCount() {
        String unitID;
        unitID = prefs.getString("settings_unit_phone", "");
        if (udp_keepalive_packet != null) { udp_keepalive_packet = null; }
        // The packet is the unit ID in ISO-8859-1, one byte per character so the byte count equals
        // length(), followed by the four-byte counter.
        udp_keepalive_packet = new byte[unitID.length()+4];
        try {
            System.arraycopy(unitID.getBytes("ISO-8859-1"), 0, udp_keepalive_packet, 0, unitID.length());
        } catch (UnsupportedEncodingException e) {
            LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error copying string to byte array in uid_keep_alive: " + e.getMessage());
        }
        // The counter is written little-endian: 258 becomes 0x02, 0x01, 0x00, 0x00.
        udp_keepalive_count++;
        udp_keepalive_packet[unitID.length()+0] = (byte) (udp_keepalive_count & 0x000000FF);
        udp_keepalive_packet[unitID.length()+1] = (byte) ((udp_keepalive_count & 0x0000FF00)>>8);
        udp_keepalive_packet[unitID.length()+2] = (byte) ((udp_keepalive_count & 0x00FF0000)>>16);
        udp_keepalive_packet[unitID.length()+3] = (byte) ((udp_keepalive_count & 0xFF000000)>>24);
        // Requires ctClient to be bound, which holds when ctClient itself triggers this through
        // onUDPAliveReadyToSend.
        mctClientService.sendUDPAlive(udp_keepalive_packet);
    }

    /**
     * Instance of this class is passed to clients binding to the Service so that they can get the Service object
     */
    public class ServiceBinder extends Binder {
        /**
         * Returns the outer service instance, giving bound components direct access to its public
         * methods.
         */
        public ctClientSwanMobileService getService() {
            return ctClientSwanMobileService.this;
        }
    }
}
