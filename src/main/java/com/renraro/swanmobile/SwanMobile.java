/*
 * Main launcher activity of the app. It starts the startup service, asks for runtime permissions
 * one at a time, posts an ongoing notification, gates access with a PIN and shows configuration,
 * group, contact and battery state on its buttons. The default SharedPreferences are the shared
 * state: setup screens, manager services and managed (MDM) restrictions write them, and onResume
 * and the broadcast receivers read them to enable or disable the UI. In IP mode, ctConnect binds
 * ctClientSwanMobileService; the ServiceConnection then registers this activity as a listener and
 * opens the link, and onConnected triggers a group refresh. Receivers registered in onCreate let
 * other components request connects and disconnects, report dialog changes, forward NFC scans and
 * query connection state. onDestroy undoes all of this, but only for the task-root instance.
 */
package com.renraro.swanmobile;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;

/**
 * The activity listens to the CtLink server sink, the client service, sensors, phone state and
 * preference changes, but only connection, battery and preference callbacks do anything; the rest
 * are empty implementations.
 */
public class SwanMobile extends Activity implements View.OnClickListener, IctLinkServerSink, IctClientSwanMobileService, ISensorListener, IPhoneStateListener, SharedPreferences.OnSharedPreferenceChangeListener
{
    // Passed as "bootStartup" extra to the startup service
    private static int DELAY_RESTART_TIMEOUT = 2;

    public static final String LOG_TAG = "SwanMobile";
    // Enabling or disabling CtLink use.
    public static final boolean USE_CTLINK = true;
    /**
     * Set by getAppRestrictions when the managed configuration contains any known key, and reset
     * to false at the start of each evaluation; it is passed to Settings under IS_DIMMED.
     */
    private boolean isDimmed = false;

    /**
     * Extra key for isDimmed, used both when Settings opens straight from the menu and when it
     * opens after the settings PIN check.
     */
    public static final String IS_DIMMED = "IS_DIMMED";
    // Show battery status on UI.
    public static final boolean SHOW_BATTERY_ICON = true;

    public static final boolean DELIVERY_REPORT = false;
    /**
     * Controls the state of the delayed alarm test sequence run by rTest.
     */
    private int state = 10;

    /**
     * Main-thread handler on which rTest reposts itself; onDestroy removes any pending rTest
     * callbacks from it.
     */
    private Handler hTest = new Handler();
    /**
     * True only between onServiceConnected and an explicit unbind. ctConnect,
     * stopctClientSwanMobile_Service and onDestroy check it before calling unbindService, so that
     * call is never made on a connection that is not bound.
     */
    private Boolean mIsBound;
    /**
     * Service instance taken from the binder in onServiceConnected and cleared in
     * onServiceDisconnected. Binding is asynchronous, so every user checks it for null first.
     */
    private ctClientSwanMobileService ctLinkClientService;
    private BroadcastReceiver status_receiver;
    private IntentFilter intentFilter;
    private BroadcastReceiver system_receiver;
    private IntentFilter system_intentFilter;
    private BroadcastReceiver nfc_discovered_receiver;
    private IntentFilter nfcIntentFilter;
    /**
     * Reused for activities started from clicks, AskForPIN and the settings PIN result; onCreate
     * uses its own local of the same name for the startup service.
     */
    private Intent intent;
    private Button alarmdetailButton, alarmgroupButton, contactpersonButton, alarmButton;
    /**
     * Broadcast intent built by rTest; the listener and receiver code use local itest variables
     * that shadow this field.
     */
    private Intent itest;
    private Resources res;
    private Vibrator pVibrator;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Set in onResume from whether a system phone number is stored; the HIDE_TIMEOUT branch of
     * status_receiver reuses the value from the last resume.
     */
    private Boolean configured;
    private IntentFilter connectionIntentFilter;
    private BroadcastReceiver connect_receiver;
    /**
     * Link state as reported by onConnected and onDisconnected. In IP mode GetGroups refreshes
     * only while it is true, and the NFC status query replies with it.
     */
    private boolean isConnected;
	/**
	 * Records whether EnableUI or DisableUI ran last; batteryIconUpdate shows the unknown icon
	 * while it is false.
	 */
	private boolean uiEnabled;
    private ImageView battery_icon;
    private SensorMonitor sensorMonitor;
    private PhoneStateMonitor phoneState;
    /**
     * Last value passed to onBatteryChanged. It starts at 0, which batteryIconUpdate always draws
     * as unknown.
     */
    private int batteryLevel;
    /**
     * Set when a CONNECT request on IP_CONNECT_CONTROL starts a connection, so onConnected answers
     * with a CONNECTED broadcast instead of refreshing groups; onConnected clears it every time.
     */
    private boolean groupConnectRequest;

    // Predefined string for pincode
    public static String STATIC_PIN_CODE = "87935000";
    /**
     * Fallback for settings_pin in the startup PIN check (request 2345) when no PIN has been
     * stored.
     */
    public static String STATIC_PIN_CODE_START = "1234";

    /**
     * Channel for the ongoing running notification built in onCreate and rebuilt in
     * onServiceDisconnected.
     */
    public static final String SWANMOBILE_CONNECTION_CHANNEL_ID = "SWANMOBILE_CONNECTION_CHANNEL_ID";
    /**
     * A fixed ID, so each notify call replaces the same ongoing notification instead of adding
     * another one.
     */
    public static final int SWANMOBILE_RUNNING_NOTIFICATION_ID = 1;
    public static final String SWANMOBILE_ALARM_CHANNEL_ID = "SWANMOBILE_ALARM_CHANNEL_ID";
    public static final int SWANMOBILE_ALARM_NOTIFICATION_ID = 2;
    public static final String SWANMOBILE_HIGH_ALARM_CHANNEL_ID = "SWANMOBILE_HIGH_ALARM_CHANNEL_ID";
    public static final int SWANMOBILE_HIGH_ALARM_NOTIFICATION_ID = 3;

    // Permission request codes
    private static final int READ_PHONE_STATE_REQUEST_CODE = 2122;
    /**
     * Each step of the permission chain has its own code, so onRequestPermissionsResult can tell
     * which request answered and which one comes next.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 2123;
    private static final int ACCESS_COARSE_LOCATION_REQUEST_CODE = 2124;

    /**
     * Preference key that records whether the startup PIN check passed. AskForPIN clears it first,
     * a matching 2345 result or a disabled PIN check sets it, and onDestroy clears it when
     * PREF_PIN_CHK_BOX is on.
     */
    public static final String ACCESS_PIN_GRANTED = "access_pin_granted";

    public static final int VOLUME_ALARM_STEP_TIMEOUT = 8000;
    public static final float VOLUME_SET_ALARM = 1.0f;
    public static final float VOLUME_SET = 0.75f;
    public static final float VOLUME_MIN_SET = 0.1f;

    /**
     * The first argument is stored as the level that batteryIconUpdate draws; the present flag is
     * not used.
     */
    @Override
    public void onBatteryChanged(int health, boolean present)
    {
        this.batteryLevel = health;
        batteryIconUpdate();
    }

    /**
     * Called by the client service once the link is up. A plain connect, such as the one after
     * binding, refreshes groups. A connect started by a CONNECT request instead broadcasts
     * CONNECTED on IP_CONNECT_CONTROL so the requester can go on; setPackage keeps that broadcast
     * inside this app.
     */
    @Override
    public void onConnected()
    {
        isConnected=true;
        if (!groupConnectRequest)
            GetGroups();
        else
        {
            Intent itest = new Intent();
            itest.setAction("com.renraro.swanmobile.IP_CONNECT_CONTROL");
            itest.setPackage(getPackageName());
            itest.putExtra("connectionUpdate", ConnectionState.CONNECTED);
            sendBroadcast(itest);
        }
        // Cleared on every connect, so a later reconnect that no CONNECT request started refreshes
        // groups again.
        groupConnectRequest=false;
    }

    /**
     * Only the flag changes; the binding and ctLinkClientService stay in place, and the UI is not
     * disabled here.
     */
    @Override
    public void onDisconnected()
    {
        isConnected=false;
    }

    /**
     * Enum for conveying connection request
     */
    public enum ConnectionState
    {
        /**
         * CONNECT, DISCONNECT, CONNECT_NOW and DISCONNECT_NOW are requests handled by
         * connect_receiver; CONNECTED is the reply sent back on the same action. The _NOW forms
         * need only IP mode, the others also need group updates via data.
         */
        CONNECT, DISCONNECT, CONNECTED, CONNECT_NOW, DISCONNECT_NOW,
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // The order of steps matters. The duplicate-instance check comes first, the startup
        // service starts before preferences are read, ctConnect and AskForPIN run before the
        // buttons are wired, and the receivers are registered last, after every view they update
        // has been found.
        super.onCreate(savedInstanceState);

        // A second launch into an existing task finishes at once but still sets the LogService
        // context; the isTaskRoot check in onDestroy keeps this instance from stopping services or
        // unregistering receivers it never registered.
        if (!isTaskRoot())
        {
            finish();
            LogService.getInstance().LogServiceSetContext(getApplicationContext());
            return;
        }
        // Check for READ_PHONE_STATE permission and ask for them if not granted yet
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED)
        {
            // Only the first missing permission is asked for here. onRequestPermissionsResult
            // continues in the fixed order READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE,
            // ACCESS_COARSE_LOCATION, so when phone state is already held the chain starts at
            // storage.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    READ_PHONE_STATE_REQUEST_CODE);
        }
        // Check for WRITE_EXTERNAL_STORAGE permission and ask for them if not granted yet
        else if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        }
        // Check for ACCESS_COARSE_LOCATION permission and ask for them if not granted yet
        else  if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    ACCESS_COARSE_LOCATION_REQUEST_CODE);
        }

        // The Start_SwanMobile_Service is restarted here to get the context
        Intent intent = new Intent(this, Start_SwanMobile_Service.class);
        // Extras read by Start_SwanMobile_Service: bootStartup carries DELAY_RESTART_TIMEOUT and
        // startContext is false.
        intent.putExtra("bootStartup", DELAY_RESTART_TIMEOUT);
        intent.putExtra("startContext",false);
        intent.setAction("com.renraro.swanmobile.SWANMOBILE_STARTUP");
        // From Android Q the service is started as a foreground service; older releases use a
        // plain startService.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            startForegroundService(intent);
        else
            startService(intent);

        // Create shared preference instance
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Register for changes of the options
        prefs.registerOnSharedPreferenceChangeListener(this);

        // The NFC prompt is on by default when PREF_NFC_REQUIRED_CHK_BOX was never written.
        // Devices with no NFC adapter (null) are never prompted, and the prompt's result (request
        // 9876) opens the system NFC settings.
        if (prefs.getBoolean("PREF_NFC_REQUIRED_CHK_BOX",true))
        {
            NfcAdapter _nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (_nfcAdapter!=null)
                if (!_nfcAdapter.isEnabled())
                    showNfcSettings();
        }

        // Set the context for the logservice
        LogService.getInstance().LogServiceSetContext(getApplicationContext());

        // Ongoing notification while the app is running
        Intent notificationIntent = new Intent(this, SwanMobile.class);
        // The notification reopens this activity as a launcher entry with SINGLE_TOP, so a tap
        // brings the existing instance forward rather than stacking a new one on top of it.
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // FLAG_IMMUTABLE gives the PendingIntent the mutability flag that recent Android versions
        // demand; FLAG_UPDATE_CURRENT lets the identical rebuild in onServiceDisconnected reuse
        // it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), SWANMOBILE_CONNECTION_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.dravavia_started);
        builder.setContentTitle(getString(R.string.notification_content_title));
        builder.setContentText(getString(R.string.notification_content_swanmobile));
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_LOW); // For versions less than O
        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // It stays until onDestroy calls cancelAll; onServiceDisconnected posts it again under the
        // same ID.
        notificationManager.notify(SWANMOBILE_RUNNING_NOTIFICATION_ID, builder.build());

        groupConnectRequest=false;
        // mIsBound must be false before ctConnect runs below, because ctConnect reads it and
        // onServiceConnected sets it.
        mIsBound = false;
        setContentView(R.layout.main);
        battery_icon = findViewById(R.id.battery_status);
        // The battery icon starts hidden with the unknown image until batteryIconUpdate runs from
        // EnableUI or DisableUI.
        battery_icon.setImageResource(R.drawable.battery_unknown);
        battery_icon.setVisibility(View.INVISIBLE);
        // uiEnabled and batteryLevel start in their disabled and unknown states until onResume and
        // the battery callbacks update them.
        uiEnabled=false;
        batteryLevel=0;
        // Writing to log
        if (LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Starting SwanMobile ...");
        if (LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile created ...");
        if (LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile version is " + getSoftwareVersion());

        // isConnected starts false, so in IP mode the GetGroups call reached through AskForPIN
        // does nothing until onConnected reports a link. In SMS mode it refreshes at once.
        isConnected=false;

        // Setup connected to CtLink
        ctConnect();

        // Check pincode?
        AskForPIN();

        // The simple alarm mode flag and its timeout are only logged here; when unset, the timeout
        // defaults to 10 * 60 = 600.
        if (prefs.getBoolean("system_alarm_simple_mode", false))
        {
            if (LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Starting SwanMobile in simple alarm mode");
        }
        else
        {
            if (LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Starting SwanMobile in normal alarm mode");
        }

        // Get timeout for simple alarm mode
        int simpleModeAlarmTimeout = prefs.getInt("system_alarm_simple_mode_timeout", 10 * 60);
        if (LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Simple alarm mode timeout = " + Integer.toString(simpleModeAlarmTimeout));

        // Initialize shared preferences
        SharedPreferences.Editor editor = prefs.edit();
        // Pending flags and group counts are reset on each start and written with commit, which is
        // synchronous, so later reads see the cleared values. For example, UpdateGroupStatus then
        // finds GROUP_PENDING false and MYGROUP_COUNT 0 and shows the minus icon.
        editor.putBoolean("GROUP_PENDING", false);
        editor.putInt("GROUP_PENDING_COUNT", 0);
        editor.putInt("MYGROUP_COUNT", 0);
        editor.putInt("NOTGROUP_COUNT", 0);
        editor.putBoolean("settings_license_pending", false);
        editor.putBoolean("settings_setup_pending", false);
        editor.putBoolean("CONTACT_PENDING", false);
        editor.commit();

        // Set-up button listeners ...
        alarmdetailButton = (Button) findViewById(R.id.alarmdetails);
        alarmdetailButton.setOnClickListener(this);
        alarmgroupButton = (Button) findViewById(R.id.alarmgroups);
        alarmgroupButton.setOnClickListener(this);
        contactpersonButton = (Button) findViewById(R.id.contact_person);
        contactpersonButton.setOnClickListener(this);

        alarmButton = (Button) findViewById(R.id.alarmbutton);
        // updateAlarmVisibility reads alarmButton, so it can run only after the button has been
        // found.
        updateAlarmVisibility();
        alarmButton.setOnClickListener(this);
        findViewById(R.id.continue_button).setOnClickListener(this);
        findViewById(R.id.about_button).setOnClickListener(this);
        findViewById(R.id.exit_button).setOnClickListener(this);
        findViewById(R.id.new_button).setOnClickListener(this);

        // Handles connection requests from other components on IP_CONNECT_CONTROL. The CONNECTED
        // reply that this activity sends on the same action also arrives here and is ignored by
        // the default branch.
        connect_receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Serializable mConnectionState = intent.getSerializableExtra("connectionUpdate");
                if (mConnectionState != null)
                {
                    switch ((ConnectionState) mConnectionState)
                    {
                        case CONNECT:
                            // With IP mode and group updates via data, the reply waits for the
                            // link: groupConnectRequest makes onConnected send CONNECTED once it
                            // is up. Otherwise CONNECTED is sent at once, so the requester does
                            // not wait for a link that will not be opened.
                            if (prefs.getString("settings_use_ip_sms", "").equals("IP") && prefs.getBoolean("PREF_GROUPUPDATE_VIA_DATA_CHK_BOX", false))
                            {
                                groupConnectRequest=true;
                                ctConnect();
                            }
                            else
                            {
                                Intent itest = new Intent();
                                itest.setAction("com.renraro.swanmobile.IP_CONNECT_CONTROL");
                                itest.setPackage(getPackageName());
                                itest.putExtra("connectionUpdate", ConnectionState.CONNECTED);
                                sendBroadcast(itest);
                            }
                            break;
                        case DISCONNECT:
                            // DISCONNECT tears the service down only under the same IP-and-data
                            // condition that CONNECT used to open it; in every other setup it is
                            // ignored.
                            if (prefs.getString("settings_use_ip_sms", "").equals("IP") && prefs.getBoolean("PREF_GROUPUPDATE_VIA_DATA_CHK_BOX", false))
                            {
                                stopctClientSwanMobile_Service();
                            }
                            break;
                        case CONNECT_NOW:
                            // The _NOW requests skip the group-update checkbox and act whenever IP
                            // mode is selected.
                            if (prefs.getString("settings_use_ip_sms", "").equals("IP"))
                                ctConnect();
                            break;
                        case DISCONNECT_NOW:
                            if (prefs.getString("settings_use_ip_sms", "").equals("IP"))
                                stopctClientSwanMobile_Service();
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        connectionIntentFilter = new IntentFilter();
        connectionIntentFilter.addAction("com.renraro.swanmobile.IP_CONNECT_CONTROL");
        registerAppReceiver(connect_receiver, connectionIntentFilter);

        // Refreshes the main screen when the group, contact or settings screens report dialog
        // changes. One intent may carry any of the three extras, and each present extra is handled
        // on its own.
        status_receiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                Serializable mGshowDialog = intent.getSerializableExtra("GshowDialog");
                Serializable mCshowDialog = intent.getSerializableExtra("CshowDialog");
                Serializable mSshowDialog = intent.getSerializableExtra("SshowDialog");

                if (mGshowDialog != null)
                {
                    switch ((Group.DialogStatus) mGshowDialog)
                    {
                        // Showing and hiding the group dialog end in the same refresh, since
                        // GROUP_PENDING and MYGROUP_COUNT may have changed either way.
                        case SHOW_GETGROUP:
                            UpdateGroupStatus();
                            break;
                        case HIDE_GETGROUP:
                            UpdateGroupStatus();
                            break;
                        default:
                            break;
                    }
                }

                if (mCshowDialog != null)
                {
                    switch ((Contact.DialogStatus) mCshowDialog)
                    {
                        case SHOW_GETCONTACT:
                            UpdateContactPersonStatus();
                            break;
                        case HIDE_GETCONTACT:
                            UpdateContactPersonStatus();
                            break;
                        default:
                            break;
                    }
                }

                if (mSshowDialog != null)
                {
                    switch ((Settings.DialogStatus) mSshowDialog)
                    {
                        // While setup is open, the main buttons are disabled so no alarm, group or
                        // contact screen can be started from here.
                        case SHOW_SETUP:
                            DisableUI();
                            updateAlarmVisibility();
                            break;
                        case HIDE_SETUP:
                            // Leaving setup in SMS mode stops the CtLink client service. AskForPIN
                            // then clears ACCESS_PIN_GRANTED and, if a setup has now been
                            // received, either shows the PIN screen or grants access and refreshes
                            // groups.
                            if (prefs.getString("settings_use_ip_sms", "").equals("SMS"))
                                stopctClientSwanMobile_Service();
                            EnableUI();
                            AskForPIN();
                            UpdateGroupStatus();
                            updateAlarmVisibility();
                            break;
                        case HIDE_TIMEOUT:
                            // Same test as in onResume: the UI is enabled only when configured is
                            // true and no setup is pending, with configured holding the value from
                            // the last onResume.
                            if (configured && !prefs.getBoolean("settings_setup_pending", false))
                            {
                                EnableUI();
                                updateAlarmVisibility();
                                UpdateGroupStatus();
                                UpdateContactPersonStatus();
                            }
                            else
                            {
                                DisableUI();
                                updateAlarmVisibility();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.renraro.swanmobile.GROUP_CONTROL");
        intentFilter.addAction("com.renraro.swanmobile.CONTACT_CONTROL");
        intentFilter.addAction("com.renraro.swanmobile.SETTINGS_CONTROL");
        registerAppReceiver(status_receiver, intentFilter);

        // An SMS_CON_IP system request asks for the CtLink connection; ctConnect still applies its
        // own IP-mode, permission and DHCP checks.
        system_receiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                Serializable mSystemRequest = intent.getSerializableExtra("System_Request");

                if (mSystemRequest != null)
                {
                    switch ((System_Message.SystemRequest) mSystemRequest)
                    {
                        case SMS_CON_IP:
                            ctConnect();
                            break;
                        default:
                            break;
                    }

                }
            }
        };

        system_intentFilter = new IntentFilter();
        system_intentFilter.addAction("com.renraro.swanmobile.SYSTEM_REQUEST");
        registerAppReceiver(system_receiver, system_intentFilter);


        // NFC scans and status queries arrive as in-app broadcasts. A scanned UID is passed to the
        // client service only while it is bound; otherwise it is dropped. A status query is
        // answered with isConnected on nfc_connection_status.
        nfc_discovered_receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Both action checks run, but an intent carries a single action, so at most one
                // branch is taken.
                if (intent.getAction().equals("nfc_scanned"))
                {
                    String nfc_uid = (String) intent.getSerializableExtra("nfc_uid");
                    if(nfc_uid!=null)
                    {
                        if(ctLinkClientService!=null)
                        {
                            ctLinkClientService.onNfcDiscoveredNotification(nfc_uid);
                        }
                    }
                }
                if (intent.getAction().equals("nfc_get_connection_status"))
                {
                    Intent itest = new Intent();
                    itest.setAction("nfc_connection_status");
                    itest.setPackage(getPackageName());
                    itest.putExtra("nfc_connection",isConnected);
                    sendBroadcast(itest);
                }
            }
        };

        nfcIntentFilter = new IntentFilter();
        nfcIntentFilter.addAction("nfc_scanned");
        nfcIntentFilter.addAction("nfc_get_connection_status");
        registerAppReceiver(nfc_discovered_receiver, nfcIntentFilter);

    }

    // Registers a receiver for broadcasts sent within this application only
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // RECEIVER_NOT_EXPORTED exists only from TIRAMISU; with it, only broadcasts from this app
        // reach these receivers. Older releases use the two-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Continues the permission chain started in onCreate. Each grant requests the next missing
     * permission in the fixed order. An empty result array (a cancelled request) or a denial
     * finishes the activity. Only the coarse-location grant calls ctConnect, because ctConnect
     * does nothing until that permission is held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case READ_PHONE_STATE_REQUEST_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Check the next required permission
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED)
                    {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                    }
                    else  if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED)
                    {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                ACCESS_COARSE_LOCATION_REQUEST_CODE);
                    }
                }
                else
                {
                    // Permission was denied, close the activity.
                    finish();
                }
                return;
            }
            case WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Check the next required permission
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                            PackageManager.PERMISSION_GRANTED)
                    {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                ACCESS_COARSE_LOCATION_REQUEST_CODE);
                    }
                }
                else
                {
                    // Permission was denied, close the activity.
                    finish();
                }
                return;
            }
            case  ACCESS_COARSE_LOCATION_REQUEST_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Setup CtLink here now the last granted permission is done
                    // Setup connected to CtLink
                    ctConnect();
                }
                else
                {
                    // Permission was denied, close the activity.
                    finish();
                }
                return;
            }
        }
    }

    @Override
    public void onStop()
    {
        // Writing to log
        super.onStop();
        if (LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile stopped ...");

    }

    /**
     * Called when a activity is going into the foreground (resuming a existing activity).
     */
    @Override
    public void onResume()
    {
        // Runs on every return to the foreground, so managed restrictions are re-read and the
        // enabled state is worked out again each time. res and pVibrator are set here, and
        // UpdateContactPersonStatus and onClick rely on them.
        super.onResume();
        // Setup application context
        res = getResources();
        pVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // An empty settings_system_phone means no setup has been stored: a toast reports it and
        // configured becomes false.
        String check = prefs.getString("settings_system_phone", "");

        // Evaluate profile received from MDM
        getAppRestrictions();

        // Writing to log
        if (LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile resuming ...");

        if (check.equals(""))
        {
            Toast.makeText(this, getString(R.string.settings_missing_setup), Toast.LENGTH_LONG).show();
            configured = false;
        }
        else
        {
            configured = true;
        }

        // Check if configuration is OK
        if (configured && !prefs.getBoolean("settings_setup_pending", false))
        {
            // Example: with a system phone stored but settings_setup_pending true, the else branch
            // disables the buttons until a HIDE_SETUP or HIDE_TIMEOUT broadcast checks again.
            EnableUI();
            updateAlarmVisibility();
            UpdateGroupStatus();
            UpdateContactPersonStatus();
        }
        else
        {
            DisableUI();
            updateAlarmVisibility();
        }
    } // onResume

    /**
     * Called when the activity is to be destroyed.
     */
    @Override
    public void onDestroy()
    {
        // cancelAll runs for every instance and removes all notifications posted by this app. The
        // teardown after it runs only for the task-root instance; a duplicate finished in onCreate
        // skips it, which leaves the root's services and receivers alive.
        super.onDestroy();

        // Removing notification for application from notify bar
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        // Check it is safe to close down
        if (isTaskRoot())
        {
            // Writing to log
            if (LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile destroyed ...");

            if (sensorMonitor != null)
            {
                sensorMonitor.stop();
            }

            if (phoneState != null)
            {
                phoneState.stop();
            }

            // Reset pincode if configured
            if (prefs.getBoolean("PREF_PIN_CHK_BOX", false))
            {
                // With PIN checks on, the grant is revoked so the next start must pass the PIN
                // again.
                editor = prefs.edit();
                editor.putBoolean(ACCESS_PIN_GRANTED, false);
                editor.commit();
            }

            // Pending rTest steps are removed, so no alarm-update broadcast fires after the
            // activity is gone.
            hTest.removeCallbacks(rTest);
            if (mIsBound)
            {
                // unbindService does not itself deliver onServiceDisconnected, so it is called
                // directly to remove this activity's listeners from the service and clear
                // ctLinkClientService.
                unbindService(connection);
                connection.onServiceDisconnected(null);
                mIsBound = false;
            }
            // Every service the app uses is stopped, including ctClientSwanMobileService whether
            // or not it was bound.
            stopService(new Intent(this, AlarmHandler.class));
            stopService(new Intent(this, Timer_Control.class));
            stopService(new Intent(this, Settings_Manager.class));
            stopService(new Intent(this, Group_Manager.class));
            stopService(new Intent(this, Contact_Manager.class));
            stopService(new Intent(this, Start_SwanMobile_Service.class));
            stopService(new Intent(this, AlarmDbService.class));
            stopService(new Intent(this, ctClientSwanMobileService.class));

            // The four receivers registered in onCreate are removed; only the instance that
            // registered them reaches this point.
            unregisterReceiver(status_receiver);
            unregisterReceiver(system_receiver);
            unregisterReceiver(connect_receiver);
            unregisterReceiver(nfc_discovered_receiver);

            // Writing to log
            if (LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile is closed");
        }
        else
        { // End of safe exit
            // Writing to log
            if (LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile is already in activity stack so close this instance");
        }
    }

    /**
     * Called when the back button is pressed, making the application run in the background.
     */
    @Override
    public void onBackPressed()
    {
        // The task moves to the background instead of finishing, so services, binding and
        // receivers stay active; only the exit menu item, or a failed startup PIN or permission,
        // finishes the activity.
        moveTaskToBack(true);
    }

    /**
     * Called when the activity is being re-started from stopped mode.
     */
    @Override
    public void onRestart()
    {

        super.onRestart();
        if (LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile restarted ...");
    }

    /**
     * Called when an activity is started.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile started ...");
    }

    /**
     * Called when the activity is paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (LogService.LOG_DEBUG)
            LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "SwanMobile paused ...");
    }


    /**
     * Creating options menu
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // Both items get an intent for this activity, but onOptionsItemSelected handles them
        // itself and returns true.
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options, menu);
        menu.findItem(R.id.about_menu_item).setIntent(new Intent(this, SwanMobile.class));
        menu.findItem(R.id.settings_menu_item).setIntent(new Intent(this, SwanMobile.class));
        return true;

    }

    /**
     * Called when an options menu item has been selected by the user.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // Settings and exit are each gated by their own PIN checkbox, both on by default. The PIN
        // result is matched in onActivityResult by request code 8787 for settings and 7878 for
        // exit, and the Allow flag travels inside the BackPressed bundle.
        super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
            case R.id.settings_menu_item:

                if (prefs.getBoolean("PREF_PIN_CHK_SETTINGS_BOX", true))
                { // PIN code ?
                    Intent Intent1 = new Intent(this, PIN.class);
                    Bundle b1 = new Bundle();
                    b1.putBoolean("Allow", true);
                    Intent1.putExtra("BackPressed", b1);
                    startActivityForResult(Intent1, 8787);
                }
                else
                {
                    Intent Intent2 = new Intent(this, Settings.class);
                    Intent2.putExtra(IS_DIMMED, isDimmed);
                    startActivity(Intent2);
                }
                break;
            case R.id.about_menu_item:

                Intent intent1 = new Intent(this, About.class);
                intent1.putExtra("Version", getSoftwareVersion());
                if (prefs.getBoolean("settings_license_valid", false))
                    intent1.putExtra("License", getString(R.string.about_license_text2));
                else
                    intent1.putExtra("License", getString(R.string.about_license_text1));
                intent1.putExtra("IMSI", getIMSI());
                if (ctLinkClientService != null)
                {
                    intent1.putExtra("IP", getLocalIpAddress());
                    intent1.putExtra("CT", ctLinkClientService.isConnected());

                }
                else
                {
                    intent1.putExtra("IP", "0.0.0.0");
                    intent1.putExtra("CT", false);
                }
                startActivity(intent1);
                break;
            case R.id.exit_menu_item:

                // With the exit PIN off, the activity finishes at once; onDestroy then stops the
                // services because this is the task root.
                if (prefs.getBoolean("PREF_PIN_CHK_EXIT_BOX", true))
                { // PIN code ?
                    Intent Intent1 = new Intent(this, PIN.class);
                    Bundle b2 = new Bundle();
                    b2.putBoolean("Allow", true);
                    Intent1.putExtra("BackPressed", b2);
                    startActivityForResult(Intent1, 7878);
                }
                else
                {
                    finish();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v)
    {
        // The alarm button vibrates for 40 ms and raises an alarm through the client service only
        // while it is bound; when unbound, a press only vibrates. DisableUI keeps these buttons
        // disabled until the configuration is complete.
        switch (v.getId())
        {
            case R.id.alarmbutton:
                pVibrator.vibrate(40);
                if (ctLinkClientService != null)
                    ctLinkClientService.onRaiseAlarmNotification();
                break;
            case R.id.alarmdetails:
                intent = new Intent(this, AlarmDetailsMain.class);
                startActivity(intent);
                break;
            case R.id.alarmgroups:
                intent = new Intent(this, Group.class);
                startActivity(intent);
                break;
            case R.id.contact_person:
                intent = new Intent(this, Contact.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Handles the results of the PIN activities and the NFC alert box.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request codes: 2345 is the startup PIN, 7878 the exit PIN, 8787 the settings PIN and
        // 9876 the NFC prompt. PIN results are acted on only with RESULT_OK; a cancelled PIN
        // screen changes nothing.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 2345)
        { // Pin code check
            String pin_string = data.getStringExtra("PIN");
            // The startup PIN is compared with settings_pin, or STATIC_PIN_CODE_START when none is
            // stored. An empty entry or an empty stored PIN counts as wrong. A match grants access
            // and refreshes groups; any other case closes the PIN screen and this activity.
            if (pin_string.equals("") == false && prefs.getString("settings_pin", STATIC_PIN_CODE_START).equals("") == false)
            {
                // For first configuration app startup this should always match
                if (prefs.getString("settings_pin", STATIC_PIN_CODE_START).equals(pin_string) == true)
                {
                    editor = prefs.edit();
                    editor.putBoolean(ACCESS_PIN_GRANTED, true);
                    editor.commit();
                    GetGroups();
                }
                else
                {
                    Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
                    finishActivity(2345);
                    finish();
                }
            }
            else
            {
                Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
                finishActivity(2345);
                finish();
            }
        }
        if (resultCode == RESULT_OK && requestCode == 7878)
        { // Pin code check
            String pin_string = data.getStringExtra("PIN");
            if (pin_string.equals("") == false)
            {
                // The exit PIN is checked against PREF_PIN_SETTINGS, which getAppRestrictions may
                // set from the managed configuration. A match finishes the activity; a mismatch
                // only shows a toast and the app keeps running.
                String pinSet = prefs.getString("PREF_PIN_SETTINGS", "1234");
                // For first configuration app startup this should always match
                if (pinSet.equals(pin_string) == true)
                {
                    finishActivity(7878);
                    finish();
                }
                else
                {
                    Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
                    finishActivity(7878);
                }
            }
            else
            {
                Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
                finishActivity(7878);
            }
        }
        if (resultCode == RESULT_OK && requestCode == 8787)
        { // Pin code check
            String pin_string = data.getStringExtra("PIN");
            if (pin_string.equals("") == false)
            {
                // The settings PIN uses the same stored value as the exit check; a match opens
                // Settings with the isDimmed flag.
                String pinSet = prefs.getString("PREF_PIN_SETTINGS", "1234");
                // For first configuration app startup this should always match
                if (pinSet.equals(pin_string) == true)
                {
                    finishActivity(8787);
                    intent = new Intent(this, Settings.class);
                    intent.putExtra(IS_DIMMED, isDimmed);
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
                    finishActivity(8787);
                }
            }
            else
            {
                Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
                finishActivity(8787);
            }
        }
        // The NFC alert result is not checked: whatever its result code, the system NFC settings
        // open. Below API 16 the wireless settings screen is used instead.
        if (requestCode == 9876)
        {
            Intent i;
            if (android.os.Build.VERSION.SDK_INT >= 16)
                i = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
            else
                i = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
            startActivity(i);
        }
    }

    // Method for getting IP-address
    private String getLocalIpAddress()
    {
        String result = "0.0.0.0";
        try
        {
            // Ask CtLink for the IP address
            if(ctLinkClientService !=null)
            {
                result =ctLinkClientService.getIPAddress();
            }
        }
        catch (Exception e)
        {
        }
        return result;
    }

    // Used for Service start
    private void StartService(Intent intent)
    {
        // Thin wrapper used by GetGroups to start Group_Manager.
        startService(intent);
    }

    // Update GUI Group status
    private void UpdateGroupStatus()
    {
        // Icon priority: a pending update shows refresh; otherwise a positive MYGROUP_COUNT shows
        // plus; otherwise minus. Example: GROUP_PENDING false and MYGROUP_COUNT 3 gives plus. The
        // button is always re-enabled with the focus colour, whatever state DisableUI left.
        int group_count;
        Boolean group_pending = prefs.getBoolean("GROUP_PENDING", false);
        group_count = prefs.getInt("MYGROUP_COUNT", 0);
        if (group_pending == true)
            alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alertsgrprefresh, 0, 0);
        else if (group_count > 0)
            alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alertsgrpplus, 0, 0);
        else
            alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alertsgrpminus, 0, 0);
        alarmgroupButton.setEnabled(true);
        alarmgroupButton.setTextColor(getResources().getColor(R.color.stt_focus));
    } // UpdateGroupStatus

    // Method for checking PIN code / asking for PIN
    private void AskForPIN()
    {
        // Access is revoked first, so a grant from an earlier session does not carry over. Nothing
        // more happens until a setup has arrived by SMS or CtLink (a non-zero timestamp). Then
        // PREF_PIN_CHK_BOX decides between the PIN screen (result 2345) and granting access at
        // once with a group refresh.
        editor = prefs.edit();
        editor.putBoolean(ACCESS_PIN_GRANTED, false);
        editor.commit();

        if (prefs.getLong("settings_setup_received", 0) != 0 || prefs.getLong("settings_ctlink_setup_received", 0) != 0)
        { // Only do pin check if setup are received
            if (prefs.getBoolean("PREF_PIN_CHK_BOX", false))
            {
                intent = new Intent(this, PIN.class);
                Bundle b1 = new Bundle();
                b1.putBoolean("Allow", true);
                intent.putExtra("BackPressed", b1);
                startActivityForResult(intent, 2345);
            }
            else
            {
                editor = prefs.edit();
                editor.putBoolean(ACCESS_PIN_GRANTED, true);
                editor.commit();
                // Get groups
                GetGroups();
            }
        }
    } // AskForPIN

    // Update GUI Contact person
    private void UpdateContactPersonStatus()
    {
        String contact_name;

        // res is set in onResume, so this must run after it; the idle text shows when no contact
        // name is stored.
        contact_name = prefs.getString("CONTACT_NAME", res.getString(R.string.contact_person_idle));

        // Update Contact name
        TextView contactIcon2 = (TextView) findViewById(R.id.contact_person_text);
        contactIcon2.setText(contact_name);
    } // UpdateContactPersonStatus

    // Enable UI
    private void EnableUI()
    {
        // uiEnabled is set before batteryIconUpdate runs at the end, so the battery icon follows
        // the newly enabled state.
        uiEnabled=true;
        // Alarmdetails
        alarmdetailButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alarmdetails_main, 0, 0);
        alarmdetailButton.setEnabled(true);
        alarmdetailButton.setTextColor(getResources().getColor(R.color.stt_focus));

        // Alarmgroups
        alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.group_main, 0, 0);
        alarmgroupButton.setEnabled(true);
        alarmgroupButton.setTextColor(getResources().getColor(R.color.stt_focus));

        // Contactperson
        contactpersonButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contact_main, 0, 0);
        contactpersonButton.setEnabled(true);
        contactpersonButton.setTextColor(getResources().getColor(R.color.stt_focus));

        // Alarm-Button
        Drawable b = getResources().getDrawable(R.drawable.button_red_color_selector_main_test);
        alarmButton.setBackgroundDrawable(b);
        alarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alarmdetails_main, 0, 0);
        alarmButton.setEnabled(true);
        alarmButton.setTextColor(getResources().getColor(R.color.white));

        batteryIconUpdate();
    } // EnableUI

    // Disable UI
    private void DisableUI()
    {
        // uiEnabled is cleared first, so the batteryIconUpdate call at the end draws the unknown
        // icon in IP mode.
        uiEnabled=false;

        // Alarmdetails
        alarmdetailButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alarmdetails_main1, 0, 0);
        alarmdetailButton.setEnabled(false);
        alarmdetailButton.setTextColor(getResources().getColor(R.color.stt_unfocus));

        // Alarmgroups
        alarmgroupButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.group_main1, 0, 0);
        alarmgroupButton.setEnabled(false);
        alarmgroupButton.setTextColor(getResources().getColor(R.color.stt_unfocus));

        // Contactperson
        contactpersonButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contact_main1, 0, 0);
        contactpersonButton.setEnabled(false);
        contactpersonButton.setTextColor(getResources().getColor(R.color.stt_unfocus));

        // Alarm-Button
        Drawable b = getResources().getDrawable(R.drawable.button_red_color_selector_main_test1);
        alarmButton.setBackgroundDrawable(b);
        alarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.alarmdetails_main1, 0, 0);
        alarmButton.setEnabled(false);
        alarmButton.setTextColor(getResources().getColor(R.color.stt_unfocus));

        batteryIconUpdate();

    } // DisableUI

    // GetGroups
    private void GetGroups()
    {
        // A refresh is sent only when it can be answered: always in SMS mode, but in IP mode only
        // while isConnected. Otherwise nothing happens, and onConnected calls this again once the
        // link is up.
        if (prefs.getString("settings_use_ip_sms", "").equals("SMS") == true || isConnected)
        { // SMS mode or connected
            // Get groups
            Intent grouptest = new Intent(SwanMobile.this, Group_Manager.class);
            // The command travels as the REFRESH name string under cmdGroups, with the
            // GROUPMANAGER_CONTROL action.
            grouptest.putExtra("cmdGroups", Group.COMMAND.REFRESH.name());
            grouptest.setAction("com.renraro.swanmobile.GROUPMANAGER_CONTROL");

            // Starting service
            StartService(grouptest);
        }
    } // GetGroups

    private String getSoftwareVersion()
    {
        try
        {
            // Reads versionName from this package's PackageInfo; on NameNotFoundException it logs
            // an error and returns an empty string, which the About screen and the log then show.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Package name is: " + info.versionName);
            return info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            LogService.getInstance().writeToLog("ERROR", LOG_TAG, "Package name not found");
            return "";
        }
    } // getSoftwareVersion

    private String getIMSI()
    {
        // Stays n/a when getSubscriberId throws a SecurityException, returns null, or any other
        // exception occurs while getting the TelephonyManager.
        String result = "n/a";
        String myIMSI;
        Exception ex = null;
        try
        {

            // Retrieve IMSI
            TelephonyManager teleManage = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            try
            {
                myIMSI = teleManage.getSubscriberId();
                if (myIMSI != null)
                    result = myIMSI;
            }
            catch (SecurityException e)
            {
                ex = e;
            }
        }
        catch (Exception e)
        {
            ex = e;
        }
        return result;
    }

    // Binds the CtLink client service when set up for IP
    private void ctConnect()
    {
        // Binding needs every condition: a stored system phone or system_request set, IP mode,
        // coarse location granted and settings_use_dhcp (true by default). Binding is
        // asynchronous, and onServiceConnected completes the setup. When already bound, a call
        // forces a full reconnect: unbind, remove listeners, stop the service and bind again.
        if ((!prefs.getString("settings_system_phone", "").equals("")) || prefs.getBoolean("system_request", false))
        {
            // Setup CtLink
            if (prefs.getString("settings_use_ip_sms", "").equals("IP"))
            {
                if (ContextCompat.checkSelfPermission(SwanMobile.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED)
                {
                    if (prefs.getBoolean("settings_use_dhcp", true))
                    {
                        // ctLinkClientService is null before the first bind and after every
                        // disconnect, so this is the usual first-connect path.
                        if(ctLinkClientService ==null)
                        {
                            // Bind the CtLinkService if not already bound
                            bindService(new Intent(this, ctClientSwanMobileService.class), connection, Context.BIND_AUTO_CREATE);
                        }
                        else if (mIsBound)
                        {
                            unbindService(connection);
                            connection.onServiceDisconnected(null);
                            mIsBound = false;
                            // Between the unbind and the new bind the service is also stopped and
                            // the reference cleared, so every null check on ctLinkClientService
                            // fails until onServiceConnected runs again.
                            stopService(new Intent(this, ctClientSwanMobileService.class));
                            ctLinkClientService = null;
                            bindService(new Intent(this, ctClientSwanMobileService.class), connection, Context.BIND_AUTO_CREATE);
                        }
                    }
                }
            }
        }
    } // ctConnect

    // Sets up the CtLink connection over UDP or TCP
    private void ctLinkConnect()
    {
        if (prefs.getString("settings_udp_tcp", "UDP").equals("UDP"))
        {
            // UDP mode
            ctLinkClientService.ctSetupConnection("");
        }
        else
        {
            ctLinkClientService.ctSetupConnection(prefs.getString("settings_system_ip", "127.0.0.1"));
        }
    } // ctLinkConnect

    private void updateAlarmVisibility()
    {
        // The extra alarm button shows only when settings_extra_button is exactly 1 and IP mode is
        // selected, since pressing it goes through the CtLink service; INVISIBLE keeps its layout
        // space.
        if (prefs.getInt("settings_extra_button", 0) == 1 && prefs.getString("settings_use_ip_sms", "").equals("IP"))
            alarmButton.setVisibility(View.VISIBLE);
        else
            alarmButton.setVisibility(View.INVISIBLE);
    }

    private void stopctClientSwanMobile_Service()
    {
        // Unbinding only when bound keeps unbindService from being called on an unbound
        // connection. The service is stopped in either case, but unlike the reconnect in ctConnect
        // no new binding is made.
        if (mIsBound)
        {
            unbindService(connection);
            connection.onServiceDisconnected(null);
            mIsBound = false;
        }
        stopService(new Intent(this, ctClientSwanMobileService.class));
    }

    private void showNfcSettings()
    {
        // Alertbox gets a three-unit show time with buttons hidden and is started for result 9876,
        // which makes onActivityResult open the NFC settings.
        Bundle bundle = new Bundle();
        bundle.putInt("Alert_Icon", R.drawable.alert);
        bundle.putString("Alert_Text", getString(R.string.nfc_activate_text));
        bundle.putString("Alert_Accept_Button_Text", getString(R.string.newalarm_alert_accept_btn_text));
        bundle.putString("Alert_Reject_Button_Text", getString(R.string.newalarm_alert_reject_btn_text));
        bundle.putBoolean("Alert_Accept_Vibrate", false);
        bundle.putBoolean("Alert_Reject_Vibrate", false);
        bundle.putInt("Alert_ShowTime", 3);
        bundle.putBoolean("Alert_HideButtons", true);
        bundle.putInt("Alert_NewAlarm", 0);
        Intent alertBox = new Intent(this, Alertbox.class);
        alertBox.putExtra("alertMessage", bundle);
        startActivityForResult(alertBox, 9876);

    }

    /**
     * Only logs the level in decimal with the charging state; the icon is driven by
     * onBatteryChanged instead.
     */
    public void onBatteryLevelChanged(int batLevel, boolean batStatus)
    {
        if(batStatus)
        {
            if (LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Batterylevel = " + Integer.toString(batLevel, 10) + " and charging");
        }
        else
        {
            if (LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Batterylevel = " + Integer.toString(batLevel, 10) + " and on battery");
        }
    }

    /**
     * The icon shows only in IP mode. Thresholds come from preferences (defaults 90, 40, 20), and
     * the checks run in order, each later match overwriting the image. With the defaults, 95 and
     * 60 give ok_full, 30 gives warning_full, 10 gives critical_full, and 0 first matches critical
     * and is then replaced by unknown.
     */
    private void batteryIconUpdate()
    {
        // Check if visible
        if (prefs.getString("settings_use_ip_sms", "").equals("IP"))
        {
            if(!uiEnabled)
                battery_icon.setImageResource(R.drawable.battery_unknown);
            else
            {
                // Decode battery level
                // OK to Full
                if (batteryLevel >= prefs.getInt("settings_ok_batt_level", 90))
                    battery_icon.setImageResource(R.drawable.battery_ok_full);
                // OK to warning
                if (batteryLevel >= prefs.getInt("settings_warning_batt_level", 40) && batteryLevel < prefs.getInt("settings_ok_batt_level", 90))
                    battery_icon.setImageResource(R.drawable.battery_ok_full);
                // warning to low
                if (batteryLevel >= prefs.getInt("settings_low_batt_level", 20) && batteryLevel < prefs.getInt("settings_warning_batt_level", 40))
                    battery_icon.setImageResource(R.drawable.battery_warning_full);
                // below low
                if (batteryLevel < prefs.getInt("settings_low_batt_level", 20))
                    battery_icon.setImageResource(R.drawable.battery_critical_full);
                // unknown
                if (batteryLevel== 0)
                    battery_icon.setImageResource(R.drawable.battery_unknown);
            }
            // Show status bar
            battery_icon.setVisibility(View.VISIBLE);
        }
        else
            battery_icon.setVisibility(View.INVISIBLE);

    }

    private void getAppRestrictions()
    {
        // Copies the managed configuration into preferences. Most settings compare against a
        // pref_restriction_key_ mirror that holds the last applied managed value, so the visible
        // preference is overwritten only when the managed value itself changes, and a user edit
        // made in between survives. The _enabled flags compare with the preference directly. Any
        // present key sets isDimmed.
        RestrictionsManager myRestrictionsMgr = (RestrictionsManager) this
                .getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle appRestrictions = myRestrictionsMgr.getApplicationRestrictions();
        SharedPreferences.Editor editor = prefs.edit();
        // All changes go into one editor, and apply runs once at the end only if something
        // changed, so an unchanged bundle causes no write.
        Boolean editorCommitPending=false;
        isDimmed = false;
        // Only update values if bundle is not null
        if (appRestrictions != null)
        {
            if (appRestrictions.containsKey(getString(R.string.restriction_key_pinRequired)))
            {
                isDimmed = true;
                // Example: a managed pinRequired of false against a mirror of true (its default)
                // writes false to both PREF_PIN_CHK_SETTINGS_BOX and the mirror; on the next
                // resume they match and nothing is written.
                if (prefs.getBoolean(getString(R.string.pref_restriction_key_pinRequired), true) != appRestrictions.getBoolean(getString(R.string.restriction_key_pinRequired)))
                {
                    editor.putBoolean("PREF_PIN_CHK_SETTINGS_BOX", appRestrictions.getBoolean(getString(R.string.restriction_key_pinRequired)));
                    editor.putBoolean(getString(R.string.pref_restriction_key_pinRequired), appRestrictions.getBoolean(getString(R.string.restriction_key_pinRequired)));
                    editorCommitPending=true;
                }
            }
            if (appRestrictions.containsKey(getString(R.string.restriction_key_pinRequired_enabled)))
            {
                isDimmed = true;
                if (prefs.getBoolean("PREF_PIN_REQUIRED_ENABLED", true) != appRestrictions.getBoolean(getString(R.string.restriction_key_pinRequired_enabled)))
                {
                    editor.putBoolean("PREF_PIN_REQUIRED_ENABLED", appRestrictions.getBoolean(getString(R.string.restriction_key_pinRequired_enabled)));
                    editorCommitPending=true;
                }
            }
            if (appRestrictions.containsKey(getString(R.string.restriction_key_pinCode)))
            {
                isDimmed = true;
                if (!prefs.getString(getString(R.string.pref_restriction_key_pinCode), "1234").equals(appRestrictions.getString(getString(R.string.restriction_key_pinCode))))
                {
                    editor.putString("PREF_PIN_SETTINGS", appRestrictions.getString(getString(R.string.restriction_key_pinCode)));
                    editor.putString(getString(R.string.pref_restriction_key_pinCode), appRestrictions.getString(getString(R.string.restriction_key_pinCode)));
                    editorCommitPending=true;
                }
            }
            if (appRestrictions.containsKey(getString(R.string.restriction_key_ownPhoneNumber)))
            {
                isDimmed = true;
                if (!prefs.getString(getString(R.string.pref_restriction_key_ownPhoneNumber), "").equals(appRestrictions.getString(getString(R.string.restriction_key_ownPhoneNumber))))
                {
                    // The own phone number goes to PREF_OWN_PHONE and settings_unit_phone as well
                    // as to its mirror.
                    editor.putString("PREF_OWN_PHONE", appRestrictions.getString(getString(R.string.restriction_key_ownPhoneNumber)));
                    editor.putString("settings_unit_phone", appRestrictions.getString(getString(R.string.restriction_key_ownPhoneNumber)));
                    editor.putString(getString(R.string.pref_restriction_key_ownPhoneNumber), appRestrictions.getString(getString(R.string.restriction_key_ownPhoneNumber)));
                    editorCommitPending=true;
                }
            }
            if (appRestrictions.containsKey(getString(R.string.restriction_key_ownPhoneNumber_enabled)))
            {
                isDimmed = true;
                if (prefs.getBoolean("PREF_OWN_PHONE_ENABLED", true) != appRestrictions.getBoolean(getString(R.string.restriction_key_ownPhoneNumber_enabled)))
                {
                    editor.putBoolean("PREF_OWN_PHONE_ENABLED", appRestrictions.getBoolean(getString(R.string.restriction_key_ownPhoneNumber_enabled)));
                    editorCommitPending=true;
                }
            }
            if (appRestrictions.containsKey(getString(R.string.restriction_key_systemIPAddress)))
            {
                isDimmed = true;
                if (!prefs.getString(getString(R.string.pref_restriction_key_systemIPAddress), "0.0.0.0").equals(appRestrictions.getString(getString(R.string.restriction_key_systemIPAddress))))
                {
                    editor.putString("PREF_CTLINK_IPADDRESS", appRestrictions.getString(getString(R.string.restriction_key_systemIPAddress)));
                    editor.putString(getString(R.string.pref_restriction_key_systemIPAddress), appRestrictions.getString(getString(R.string.restriction_key_systemIPAddress)));
                    if(appRestrictions.getString(getString(R.string.restriction_key_systemIPAddress)).equals("0.0.0.0"))
                        editor.putString("settings_udp_tcp", "UDP");
                    else
                        editor.putString("settings_udp_tcp", "TCP");

                    editorCommitPending=true;
                }
            }
            if (appRestrictions.containsKey(getString(R.string.restriction_key_systemIPAddress_enabled)))
            {
                isDimmed = true;
                if (prefs.getBoolean("PREF_SYSTEM_IP_ENABLED", true) != appRestrictions.getBoolean(getString(R.string.restriction_key_systemIPAddress_enabled)))
                {
                    editor.putBoolean("PREF_SYSTEM_IP_ENABLED", appRestrictions.getBoolean(getString(R.string.restriction_key_systemIPAddress_enabled)));
                    editorCommitPending=true;
                }
            }
            if (appRestrictions.containsKey(getString(R.string.restriction_key_systemPort)))
            {
                isDimmed = true;
                // The mirror is stored as a string and parsed for the comparison, while the
                // managed value is an int. Example: with no mirror the default 8888 is used; a
                // managed 9000 differs and is written as a string to PREF_CTLINK_PORT and the
                // mirror, and as an int to settings_system_ip_port.
                if (Integer.parseInt(prefs.getString(getString(R.string.pref_restriction_key_systemPort), String.valueOf(8888))) != appRestrictions.getInt(getString(R.string.restriction_key_systemPort)))
                {
                    editor.putString("PREF_CTLINK_PORT", Integer.toString(appRestrictions.getInt(getString(R.string.restriction_key_systemPort))));
                    editor.putInt("settings_system_ip_port", appRestrictions.getInt(getString(R.string.restriction_key_systemPort)));
                    editor.putString(getString(R.string.pref_restriction_key_systemPort), Integer.toString(appRestrictions.getInt(getString(R.string.restriction_key_systemPort))));
                    editorCommitPending=true;
                }
            }
            if (appRestrictions.containsKey(getString(R.string.restriction_key_systemPort_enabled)))
            {
                isDimmed = true;
                if (prefs.getBoolean("PREF_PORT_ENABLED", true) != appRestrictions.getBoolean(getString(R.string.restriction_key_systemPort_enabled)))
                {
                    editor.putBoolean("PREF_PORT_ENABLED", appRestrictions.getBoolean(getString(R.string.restriction_key_systemPort_enabled)));
                    editorCommitPending=true;
                }
            }
            if (appRestrictions.containsKey(getString(R.string.restriction_key_emergencyAlarm)))
            {
                isDimmed = true;
                if (prefs.getBoolean(getString(R.string.pref_restriction_key_emergencyAlarm), false) != appRestrictions.getBoolean(getString(R.string.restriction_key_emergencyAlarm)))
                {
                    editor.putBoolean("PREF_ASSISTANCE_CHK_BOX", appRestrictions.getBoolean(getString(R.string.restriction_key_emergencyAlarm)));
                    editor.putBoolean(getString(R.string.pref_restriction_key_emergencyAlarm), appRestrictions.getBoolean(getString(R.string.restriction_key_emergencyAlarm)));
                    editorCommitPending=true;
                }
            }
            if (appRestrictions.containsKey(getString(R.string.restriction_key_emergencyAlarm_enabled)))
            {
                isDimmed = true;
                if (prefs.getBoolean("PREF_SHOW_AS_EMERGENCY_ENABLED", true) != appRestrictions.getBoolean(getString(R.string.restriction_key_emergencyAlarm_enabled)))
                {
                    editor.putBoolean("PREF_SHOW_AS_EMERGENCY_ENABLED", appRestrictions.getBoolean(getString(R.string.restriction_key_emergencyAlarm_enabled)));
                    editorCommitPending=true;
                }
            }
            if (appRestrictions.containsKey(getString(R.string.restriction_key_nfcRequired)))
            {
                isDimmed = true;
                if (prefs.getBoolean(getString(R.string.pref_restriction_key_nfcRequired), true) != appRestrictions.getBoolean(getString(R.string.restriction_key_nfcRequired)))
                {
                    editor.putBoolean("PREF_NFC_REQUIRED_CHK_BOX", appRestrictions.getBoolean(getString(R.string.restriction_key_nfcRequired)));
                    editor.putBoolean(getString(R.string.pref_restriction_key_nfcRequired), appRestrictions.getBoolean(getString(R.string.restriction_key_nfcRequired)));
                    editorCommitPending=true;
                }
            }
            if (appRestrictions.containsKey(getString(R.string.restriction_key_nfcRequired_enabled)))
            {
                isDimmed = true;
                if (prefs.getBoolean("PREF_NFC_REQUIRED_ENABLED", true) != appRestrictions.getBoolean(getString(R.string.restriction_key_nfcRequired_enabled)))
                {
                    editor.putBoolean("PREF_NFC_REQUIRED_ENABLED", appRestrictions.getBoolean(getString(R.string.restriction_key_nfcRequired_enabled)));
                    editorCommitPending=true;
                }
            }
            if (appRestrictions.containsKey(getString(R.string.restriction_key_logging)))
            {
                isDimmed = true;
                if (prefs.getBoolean(getString(R.string.pref_restriction_key_logging), false) != appRestrictions.getBoolean(getString(R.string.restriction_key_logging)))
                {
                    editor.putBoolean("PREF_LOG_ENABLED_CHK_BOX", appRestrictions.getBoolean(getString(R.string.restriction_key_logging)));
                    editor.putBoolean(getString(R.string.pref_restriction_key_logging), appRestrictions.getBoolean(getString(R.string.restriction_key_logging)));
                    editorCommitPending=true;
                }
            }
            if (appRestrictions.containsKey(getString(R.string.restriction_key_logging_enabled)))
            {
                isDimmed = true;
                if (prefs.getBoolean("PREF_LOG_ENABLED", true) != appRestrictions.getBoolean(getString(R.string.restriction_key_logging_enabled)))
                {
                    editor.putBoolean("PREF_LOG_ENABLED", appRestrictions.getBoolean(getString(R.string.restriction_key_logging_enabled)));
                    editorCommitPending=true;
                    // Force to get context
                    LogService.getInstance().LogServiceSetContext(getApplicationContext());
                }
            }
            if (appRestrictions.containsKey(getString(R.string.restriction_key_use_notification)))
            {
                isDimmed = true;
                if (prefs.getBoolean(getString(R.string.pref_restriction_key_use_notification), true) != appRestrictions.getBoolean(getString(R.string.restriction_key_use_notification)))
                {
                    editor.putBoolean("PREF_USE_NOTIFICATION_CHK_BOX", appRestrictions.getBoolean(getString(R.string.restriction_key_use_notification)));
                    editor.putBoolean(getString(R.string.pref_restriction_key_use_notification), appRestrictions.getBoolean(getString(R.string.restriction_key_use_notification)));
                    editorCommitPending=true;
                }
            }
            if (appRestrictions.containsKey(getString(R.string.restriction_key_use_notification_enabled)))
            {
                isDimmed = true;
                if (prefs.getBoolean("PREF_USE_NOTIFICATION_ENABLED", true) != appRestrictions.getBoolean(getString(R.string.restriction_key_use_notification_enabled)))
                {
                    editor.putBoolean("PREF_USE_NOTIFICATION_ENABLED", appRestrictions.getBoolean(getString(R.string.restriction_key_use_notification_enabled)));
                    editorCommitPending=true;
                }
            }
        }
        if(editorCommitPending)
            editor.apply();
    }


    /**
     * Phone-state callbacks are accepted and ignored; this activity reacts to no location,
     * service-state, signal or status-request events.
     */
    public void onLocationChanged(String phoneNumber, String satelliteStatus)
    {
    }

    public void onServiceStateChanged(int serviceState)
    {
    }

    public void onRSSIChanged(String rssiValue)
    {
    }

    public void onPhoneStatusRequest(String fieldLimit)
    {
    }

    /**
     * The CtLink server-sink callbacks below are empty: alive acks, alarm requests, setup,
     * archived alarms, contact person and group updates get no handling in this activity.
     */
    @Override
    public void onAliveAckResponse(String phone)
    {
    }

    @Override
    public void onAlarmRequestNotification(Alarm_Message mAlarm)
    {

    }

    @Override
    public void onSetupResponse(String pinCode, int holdup, String allowed1, String allowed2, String allowed3, String allowed4, String allowed5, String allowed6, int internal, int pendingTime, int port)
    {
    }

    @Override
    public void onArchivedAlarmResponse(String id, int from, int to, Archived_Data[] data)
    {
    }


    @Override
    public void onContactPersonResponse(String alertID, int date, String conNum)
    {
    }

    @Override
    public void onGroupUpdateResponse(GroupList mGroups, GroupList mPendingGroups)
    {
    }

    /**
     * Sensor readings are ignored; only battery callbacks change the screen.
     */
    @Override
    public void onTemperatureChanged(float currentValue)
    {
    }

    @Override
    public void onProximityChanged(float currentValue)
    {
    }

    @Override
    public void onLightChanged(float currentValue)
    {
    }


    // SharedPreferenceChanged
    @Override
    public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String key)
    {
        // Only the logging checkbox is forwarded, and only while the client service is bound;
        // onServiceConnected pushes the current value on each new binding, so a change made while
        // unbound still takes effect.
        if(key.equals("PREF_LOG_ENABLED_CHK_BOX"))
            if(ctLinkClientService!=null)
                ctLinkClientService.setLogging(prefs.getBoolean("PREF_LOG_ENABLED_CHK_BOX", false));
    }


    /**
     * Class for interacting with the main interface of the ctLinkSwanMobile service.
     */
    private ServiceConnection connection = new ServiceConnection()
    {

        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            if(LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Connecting SwanMobile to ctLinkSwanMobile service");
            // Setup order: mark as bound, take the service, register both listener roles, push the
            // logging flag, then open the link; onConnected comes later from the service.
            mIsBound=true;
            ctClientSwanMobileService.ServiceBinder myCtServiceBinder = (ctClientSwanMobileService.ServiceBinder) service;

            ctLinkClientService = myCtServiceBinder.getService();
            // Connect the SwanClient
            ctLinkClientService.addctClientSwanMobileServerSinkListener(SwanMobile.this); // Register for server sink notifications
            ctLinkClientService.addctClientServiceListener(SwanMobile.this); // Register for client service notifications
            ctLinkClientService.setLogging(prefs.getBoolean("PREF_LOG_ENABLED_CHK_BOX",false));
            ctLinkConnect();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Called when the service is disconnected, and also directly
            // by this activity after unbinding.
            if(LogService.LOG_DEBUG)
                LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Disconnecting SwanMobile from ctLinkSwanMobile service");
            // ctLinkClientService must still be set here, including when this is called directly
            // after unbinding; listeners are removed before the reference is dropped, so the
            // service stops calling back into this activity.
            ctLinkClientService.delctClientSwanMobileServerSinkListener(SwanMobile.this);
            ctLinkClientService.delctClientServiceListener(SwanMobile.this);
            ctLinkClientService = null;
            // Restore the ongoing notification
            Intent notificationIntent = new Intent(getApplicationContext(), SwanMobile.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), SWANMOBILE_CONNECTION_CHANNEL_ID);
            builder.setSmallIcon(R.drawable.dravavia_started);
            builder.setContentTitle(getApplicationContext().getString(R.string.notification_content_title));
            builder.setContentText(getApplicationContext().getString(R.string.notification_content_swanmobile));
            builder.setOngoing(true);
            builder.setPriority(NotificationCompat.PRIORITY_LOW); // For versions less than O
            builder.setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(SWANMOBILE_RUNNING_NOTIFICATION_ID, builder.build());
        }
    };

    /**
     * Each run sends one alarm-visibility update on ALARMHANDLER_EXTRA_INFO, with the enum name
     * under Alarm_Update. State 0 shows the pending alarm with sound, reposts after 3000 ms and
     * moves to 1. State 1 removes the pending alarm, reposts and moves to 3. State 2 removes the
     * alarm with sound and resets to 0. Any other state, such as the initial 10, sends nothing.
     */
    private Runnable rTest = new Runnable()
    {
        public void run()
        {

            switch (state)
            {

                case 2:
                    itest = null;
                    itest = new Intent();
                    itest.setAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");
                    itest.putExtra("Alarm_Update", AlarmHandler.AlarmVisibility.REMOVE_WITHSOUND.toString());
                    sendBroadcast(itest);
                    hTest.removeCallbacks(rTest);
                    state = 0;
                    break;
                case 1:
                    itest = null;
                    itest = new Intent();
                    itest.setAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");
                    itest.putExtra("Alarm_Update", AlarmHandler.AlarmVisibility.REMOVE_PENDING.toString());
                    sendBroadcast(itest);
                    hTest.postDelayed(this, 3000);
                    state = 3;
                    break;
                case 0:
                    itest = null;
                    itest = new Intent();
                    itest.setAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");
                    itest.putExtra("Alarm_Update", AlarmHandler.AlarmVisibility.SHOW_PENDING_WITHSOUND.toString());
                    sendBroadcast(itest);
                    hTest.postDelayed(this, 3000);
                    state = 1;
                    break;

            }
        }
    };
}
