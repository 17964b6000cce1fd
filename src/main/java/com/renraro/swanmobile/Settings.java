/*
 * Settings screen built from the R.xml.settings preference resource. It keeps the summaries of the
 * address, port, own phone and last-update entries in line with the stored values. Unchecking the
 * PIN checkbox is checked against a PIN entry screen, and tapping the update entry either sends a
 * system setup message or shows the progress dialog while a setup is pending. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, lets other components show or
 * hide that dialog through a DialogStatus extra and can close the screen. The preference change
 * listener runs only between onResume and onPause.
 */
package com.renraro.swanmobile;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Date;

public class Settings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String SETTINGS_SETUP = "settings_setup";
	public static final String SETTINGS_VIBRATE = "settings_vibrate";
	public static final String SETTINGS_SOUND_DURATION = "settings_sounddur";
	public static final String SETTINGS_SOUND_REMIND = "settings_soundrem";
	public static final String SETTINGS_ALIVE_TICK = "settings_alive_tick";
	public static final String SETTINGS_NATIVE_ALIVE_TICK = "settings_native_alive_tick";
	public static final String SETTINGS_KEEPALIVE_TICK = "settings_keepalive_tick";
	public static final String SETTINGS_LAST_SETUP_RECEIVED = "settings_setup_received";
	public static final String SETTINGS_USE_DHCP = "settings_use_dhcp";
	public static final String SETTINGS_UDP_TCP = "settings_udp_tcp";
	public static final String SETTINGS_OWN_IP = "settings_own_ip";
	public static final String SETTINGS_OWN_MASK = "settings_own_mask";
	public static final String SETTINGS_SYSTEM_IP = "settings_system_ip";
	public static final String SETTINGS_SYSTEM_IP_PORT = "settings_system_ip_port";
	public static final String SETTINGS_OWN_DEFAULT_GATEWAY = "settings_own_default_gateway";
	public static final String SETTINGS_USE_IP_SMS = "settings_use_ip_sms";
	public static final String SETTINGS_SYSTEM_UDP_PORT = "settings_system_udp_port";
	public static final String SETTINGS_USE_LICENSING = "settings_use_licensing";
	public static final String SETTINGS_LICENSE_VALID = "settings_license_valid";
	public static final String SETTINGS_USE_VOIP = "settings_use_voip";
	public static final String SETTINGS_SIP_USERNAME = "settings_sip_username";
	public static final String SETTINGS_SIP_PASSWORD = "settings_sip_password";
	public static final String SETTINGS_SIP_DOMAIN = "settings_sip_domain";
	public static final String SETTINGS_SIP_DEFAULT_GATEWAY = "settings_sip_default_gateway";
	public static final String SETTINGS_IP_SETUP_PENDING = "settings_setup_pending";
	public static final String SETTINGS_LICENSE_PENDING = "settings_license_pending";
	public static final String SETTINGS_LAST_CTLINK_SETUP_RECEIVED = "settings_ctlink_setup_received";
	public static final String SETTINGS_LOCATION_TYPE = "settings_location_type";

	public static final String SETTINGS_CRYPTO = "settings_crypto"; 
	
	public static final String SETTINGS_CANCEL_CODE = "settings_ccode";
	public static final String SETTINGS_POSTPONE_CODE = "settings_pcode";
	public static final String SETTINGS_TASK_PHONE = "settings_tphone";
	public static final String SETTINGS_UNIT_PHONE = "settings_unit_phone";
	public static final String SETTINGS_SYSTEM_PHONE = "settings_system_phone";
	public static final String SETTINGS_SETUP_PHONE = "settings_sphone";
	public static final String SETTINGS_CONTACT_PHONE = "settings_cphone";
	public static final String SETTINGS_CONTACT_PIN = "settings_contact_pin";
	public static final String SETTINGS_MENU = "settings_menu";
	
	public static final String SETTINGS_WARNING_BATT_LEVEL = "settings_warning_batt_level";
	public static final String SETTINGS_LOW_BATT_LEVEL = "settings_low_batt_level";
	public static final String SETTINGS_OK_BATT_LEVEL = "settings_ok_batt_level";
	public static final String SETTINGS_HANG = "settings_hang";
	
	/**
	 * Holds the same string as SETTINGS_IP_SETUP_PENDING, so both names read and write one stored
	 * flag. The update click handler tests one name and ShowIPSetupDialog tests the other, and
	 * they always agree.
	 */
	public static final String SETTINGS_SETUP_PENDING = "settings_setup_pending";
	
	public static final String SETTINGS_LOG_GLOBAL_ENABLED = "settings_log_global_enabled";
	public static final String SETTINGS_FILELOG_ENABLED = "settings_filelog_enabled";
	public static final String SETTINGS_SYSLOG_ENABLED = "settings_syslog_enabled";
	public static final String SETTINGS_SYSLOG_IPADDRESS = "settings_syslog_ipadress";
	public static final String SETTINGS_SYSLOG_PORT = "settings_syslog_port";
	public static final String SETTINGS_MEMORYLOG_ENABLED = "settings_memorylog_enabled";
	public static final String SETTINGS_PHONELOG_ENABLED = "settings_phonelog_enabled";
	public static final String SETTINGS_SENSORLOG_ENABLED = "settings_sensorlog_enabled";
	public static final String SETTINGS_EXTRA_BUTTON = "settings_extra_button";
	public static final String SETTINGS_WLAN_SSID = "settings_wlan_ssid";
	public static final String SETTINGS_AHLOG_ENABLED = "settings_ahlog_enabled";
	
	public static final String SETTINGS_PIN = "settings_pin";

	
	public static final int BATTERY_LOW = 20;
	public static final int BATTERY_WARNING = 40;
	public static final int BATTERY_OK = 90;
	public static final int BATTRY_FULL = 100; 
	
	/**
	 * GetIPSetup compares the entered system address with this value to choose the UDP form of the
	 * setup message over the TCP form.
	 */
	public static final String DEFAULT_IP = "0.0.0.0";
	
	public final static String DEFAULT_PIN = "1234";
	
	// Preference

	public final static String PREF_PIN_REQUIRED_ENABLED = "PREF_PIN_REQUIRED_ENABLED";
	public final static String PREF_OWN_PHONE_ENABLED = "PREF_OWN_PHONE_ENABLED";
	public final static String PREF_SYSTEM_IP_ENABLED = "PREF_SYSTEM_IP_ENABLED";
	public final static String PREF_PORT_ENABLED = "PREF_PORT_ENABLED";
	public final static String PREF_SHOW_AS_EMERGENCY_ENABLED = "PREF_SHOW_AS_EMERGENCY_ENABLED";
	public final static String PREF_LOG_ENABLED = "PREF_LOG_ENABLED";
	public final static String PREF_USE_NOTIFICATION_ENABLED = "PREF_USE_NOTIFICATION_ENABLED";
	public final static String PREF_NFC_REQUIRED_ENABLED = "PREF_NFC_REQUIRED_ENABLED";
	public final static String PREF_GROUPUPDATE_VIA_DATA_CHK_BOX = "PREF_GROUPUPDATE_VIA_DATA_CHK_BOX";
	

	
	public final static String PREF_PIN_SETTINGS = "PREF_PIN_SETTINGS";
	public final static String PREF_PIN_CHK_SETTINGS_BOX = "PREF_PIN_CHK_SETTINGS_BOX";
	public final static String PREF_OWN_PHONE = "PREF_OWN_PHONE";
	public final static String PREF_CTLINK_IPADDRESS = "PREF_CTLINK_IPADDRESS";
	public final static String PREF_CTLINK_PORT = "PREF_CTLINK_PORT";
	public final static String PREF_LOG_ENABLED_CHK_BOX = "PREF_LOG_ENABLED_CHK_BOX";
	public final static String PREF_USE_NOTIFICATION_CHK_BOX = "PREF_USE_NOTIFICATION_CHK_BOX";
	public final static String PREF_DISCONNECT_NOTIFICATION_DELAY = "PREF_DISCONNECT_NOTIFICATION_DELAY";
	public final static String PREF_DISCONNECT_VIBRATE_ON = "PREF_DISCONNECT_VIBRATE_ON";
	public final static String PREF_DISCONNECT_VIBRATE_SLEEP = "PREF_DISCONNECT_VIBRATE_SLEEP";
	public final static String PREF_DISCONNECT_VIBRATE_OK_BUTTON = "PREF_DISCONNECT_VIBRATE_OK_BUTTON";
	public final static String PREF_DISCONNECT_VIBRATE_OFF = "PREF_DISCONNECT_VIBRATE_OFF";

	
	public final static String PREF_ASSISTANCE_CHK_BOX = "PREF_ASSISTANCE_CHK_BOX";
	public final static String PREF_PIN_CHK_BOX = "PREF_PIN_CHK_BOX";
	public final static String PREF_SOUND_CHK_BOX = "PREF_SOUND_CHK_BOX";
	public final static String PREF_VOLUME_SETTING = "PREF_VOLUME_SETTING";

	public final static String PREF_CTLINK_UPDATE = "PREF_CTLINK_UPDATE";

	public final static String PREF_NFC_REQUIRED_CHK_BOX = "PREF_NFC_REQUIRED_CHK_BOX";
	
	/**
	 * Request code that ties the PIN activity started in UpdatePreferenceSummary to its result in
	 * onActivityResult.
	 */
	private final static int REQ_ENTER_PIN = 4321;
	
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private Intent intent; 
	private BroadcastReceiver timeout_receiver;
	private IntentFilter intentFilter;
	/**
	 * Static, so the value read from the IS_DIMMED extra in the latest onCreate is shared by every
	 * instance of this activity.
	 */
	private static boolean isPreferenceDimmed = false;
	
	/**
	 * Carried in the "SshowDialog" extra of the SETTINGS_CONTROL broadcast. HIDE_ALL, HIDE_LICENSE
	 * and HIDE_TIMEOUT only dismiss the wait dialog, while HIDE_SETUP also closes the activity.
	 */
	public enum DialogStatus {
		SHOW_SETUP,
		SHOW_LICENSE,
		HIDE_SETUP,
		HIDE_LICENSE,
		HIDE_ALL,
		HIDE_TIMEOUT
	}
	
	/**
	 * One lazily created dialog is shared by the setup, license and IP setup flows, so its message
	 * is whatever the most recent Show method set.
	 */
	private ProgressDialog wait_dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		addPreferencesFromResource(R.xml.settings);

		// dimmPreferences looks up PREF_PIN_SETTINGS, so it has to run while that preference is
		// still on the screen, before the removal below.
		isPreferenceDimmed = getIntent().getBooleanExtra("IS_DIMMED", false);
		dimmPreferences(isPreferenceDimmed);
		EditTextPreference editTextPin = (EditTextPreference) findPreference(PREF_PIN_SETTINGS);

		getPreferenceScreen().removePreference(editTextPin);

		Preference multiPrefUpdate = findPreference(PREF_CTLINK_UPDATE);
		// Fields are checked in the order address, port, own phone, each needing non-null and
		// non-empty text, so only the first missing one gets a toast. Returning true marks the
		// click as handled.
		multiPrefUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		
		    public boolean onPreferenceClick(Preference arg0) {
		    	EditTextPreference mPrefIpadress = (EditTextPreference) Settings.this.getPreferenceScreen().findPreference(PREF_CTLINK_IPADDRESS);
		    	EditTextPreference mPrefPort = (EditTextPreference) Settings.this.getPreferenceScreen().findPreference(PREF_CTLINK_PORT);
		    	EditTextPreference mPrefOwnPhone = (EditTextPreference) Settings.this.getPreferenceScreen().findPreference(PREF_OWN_PHONE);
		    	
		    	if (mPrefIpadress.getText() != null && !mPrefIpadress.getText().equals("")) {
		    		if (mPrefPort.getText() != null && !mPrefPort.getText().equals("")) {
		    			if (mPrefOwnPhone.getText() != null && !mPrefOwnPhone.getText().equals("")) {
		    			
		    				// A request goes out only when no setup is pending and no wait dialog
		    				// is showing. If the flag is clear but the dialog is still visible, a
		    				// tap does nothing.
		    				if(prefs.getBoolean(SETTINGS_IP_SETUP_PENDING, false)  == false ) {
		    					
		    					if (wait_dialog == null) {
		    						GetIPSetup(mPrefOwnPhone.getText(), mPrefIpadress.getText(), mPrefPort.getText());		   
		    					}
		    					else {
		    						if(wait_dialog.isShowing() == false ) {
		    							GetIPSetup(mPrefOwnPhone.getText(), mPrefIpadress.getText(), mPrefPort.getText());		   
		    						}
		    					}
		    				}
		    				else  if (prefs.getBoolean(SETTINGS_IP_SETUP_PENDING, false)  == true )
		    				{
		    					// The pending flag is already set, so the tap only brings the wait
		    					// dialog back instead of sending another request.
		    					ShowIPSetupDialog();
		    				}
		    			}
		    			else
		    			{
		    				ShowMissingOwnPhoneToast();
		    			}
		    		}
		    		else
		    		{ 
		    			ShowMissingPortToast();
		    		}
		    	}
		    	else
		    	{
		    		ShowMissingIPAddressToast();
		    	}
		    	return true;
		    }
		});

		// Drives the wait dialog from outside the activity; an intent without the "SshowDialog"
		// extra is ignored.
		timeout_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				DialogStatus showDialog = (DialogStatus) intent.getSerializableExtra("SshowDialog");
				if (showDialog != null) {
					switch (showDialog) {
					case SHOW_SETUP:
						ShowSetupDialog();
						break;
					case SHOW_LICENSE:
						ShowLicenseDialog();
						break;
					case HIDE_ALL:
						if (wait_dialog != null) {
							wait_dialog.dismiss();
						}
						break;
					case HIDE_LICENSE:
						if (wait_dialog != null) {
							wait_dialog.dismiss();
						}
						break;
					// Besides hiding the dialog, a finished setup also closes the settings screen.
					case HIDE_SETUP:
						if (wait_dialog != null) {
							wait_dialog.dismiss();
						}
						finish();
						break;
					case HIDE_TIMEOUT:
						if (wait_dialog != null) {
							wait_dialog.dismiss();
						}
						break;						
					default:
						break;
					}
				}
			}
		};

		intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.renraro.swanmobile.SETTINGS_CONTROL");
		// On API 33 and above the receiver is registered as not exported, so only broadcasts from
		// this app reach it; older versions use the plain registration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(timeout_receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(timeout_receiver, intentFilter);
		}
	}

	/**
	 * Only the PIN text entry depends on the isDimmed argument; the other entries are enabled from
	 * stored flags that default to true when absent. Each cast expects the XML to declare that
	 * preference type, otherwise a ClassCastException is thrown.
	 */
	private void dimmPreferences(boolean isDimmed) {
		Preference pinSettings = (EditTextPreference) findPreference(PREF_PIN_SETTINGS);
		Preference pinChkSettingsBox = (CheckBoxPreference) findPreference(PREF_PIN_CHK_SETTINGS_BOX);
		Preference pref_OwnPhone = (EditTextPreference) findPreference(PREF_OWN_PHONE);
		Preference pref_Ipadress = (EditTextPreference) findPreference(PREF_CTLINK_IPADDRESS);
		Preference pref_Port = (EditTextPreference) findPreference(PREF_CTLINK_PORT);
		Preference pref_AssistanceChkBox = (CheckBoxPreference) findPreference(PREF_ASSISTANCE_CHK_BOX);
		Preference pref_LogEnabledChkBox = (CheckBoxPreference) findPreference(PREF_LOG_ENABLED_CHK_BOX);
		Preference pref_UseNotificationChkBox = (CheckBoxPreference) findPreference(PREF_USE_NOTIFICATION_CHK_BOX);
		pinSettings.setEnabled(!isDimmed);
		pinChkSettingsBox.setEnabled(prefs.getBoolean(PREF_PIN_REQUIRED_ENABLED, true));
		pref_OwnPhone.setEnabled(prefs.getBoolean(PREF_OWN_PHONE_ENABLED, true));
		pref_Ipadress.setEnabled(prefs.getBoolean(PREF_SYSTEM_IP_ENABLED, true));
		pref_Port.setEnabled(prefs.getBoolean(PREF_PORT_ENABLED, true));
		pref_AssistanceChkBox.setEnabled(prefs.getBoolean(PREF_SHOW_AS_EMERGENCY_ENABLED, true));
		pref_LogEnabledChkBox.setEnabled(prefs.getBoolean(PREF_LOG_ENABLED, true));
		pref_UseNotificationChkBox.setEnabled(prefs.getBoolean(PREF_USE_NOTIFICATION_ENABLED, true));
	}
	
	private void ShowMissingPhoneToast() {
		Toast toast = Toast.makeText(this,
				getString(R.string.settings_missing_setup_toast),
				Toast.LENGTH_LONG);
		toast.show();
	}
	
	private void ShowMissingIPAddressToast() {
		Toast toast = Toast.makeText(this,
				getString(R.string.settings_missing_ipsetup_toast),
				Toast.LENGTH_LONG);
		toast.show();
	}

	private void ShowMissingPortToast() {
		Toast toast = Toast.makeText(this,
				getString(R.string.settings_missing_portsetup_toast),
				Toast.LENGTH_LONG);
		toast.show();
	}
	
	private void ShowMissingOwnPhoneToast() {
		Toast toast = Toast.makeText(this,
				getString(R.string.settings_missing_ownphone_toast),
				Toast.LENGTH_LONG);
		toast.show();
	}


	/**
	 * Shows the dialog only while the setup pending flag is true. The same reused dialog instance
	 * gets the setup message, stays cancelable and is owned by this activity.
	 */
	private void ShowSetupDialog() {
		if (prefs.getBoolean(SETTINGS_SETUP_PENDING, false)) {
			if (wait_dialog == null) {
				wait_dialog = new ProgressDialog(this);
			}
			wait_dialog.setMessage(getString(R.string.settings_get_setup));
			wait_dialog.setIndeterminate(false);
			wait_dialog.setCancelable(true);
			wait_dialog.setOwnerActivity(this);
			wait_dialog.show();
		}
	}

	/**
	 * Same pattern as ShowSetupDialog, but gated on the license pending flag and showing the
	 * license message. When both flags are set in onResume, the license text wins because it is
	 * applied last.
	 */
	private void ShowLicenseDialog() {
		if (prefs.getBoolean(SETTINGS_LICENSE_PENDING, false)) {
			if (wait_dialog == null) {
				wait_dialog = new ProgressDialog(this);
			}
			wait_dialog.setMessage(getString(R.string.settings_get_license));
			wait_dialog.setIndeterminate(false);
			wait_dialog.setCancelable(true);
			wait_dialog.setOwnerActivity(this);
			wait_dialog.show();
		}
	}

	/**
	 * Gated on the shared setup pending key, so it behaves the same as ShowSetupDialog and uses
	 * the same message.
	 */
	private void ShowIPSetupDialog() {
		if (prefs.getBoolean(SETTINGS_SETUP_PENDING, false)) {
			if (wait_dialog == null) {
				wait_dialog = new ProgressDialog(this);
			}
			
			wait_dialog.setMessage(getString(R.string.settings_get_setup));
			wait_dialog.setIndeterminate(false);
			wait_dialog.setCancelable(true);
			wait_dialog.setOwnerActivity(this);
			wait_dialog.show();
		}
	}

	private void GetIPSetup(String ownPhone, String ipAdress, String port) {
		SMS_Message message = new SMS_Message();
		message.Sender = ownPhone;
		if (ipAdress.equals(DEFAULT_IP)) {
			message.Messagebody = "\u00A7SYS\u00A7CON\u00A7" + ownPhone + "\u00A7" + ipAdress + "\u00A7" + "8888" + "\u00A7UDP\u00A7" + port
					+ "\u00A7" + ownPhone + "\u00A7" + "\u00A7" + "\u00A7" + "\u00A7" + "\u00A7" + "DHCP_ON" + "\u00A7" + "IP" + "\u00A7" + "LIC_OFF";
		}
		else
		{
			message.Messagebody = "\u00A7SYS\u00A7CON\u00A7" + ownPhone + "\u00A7" + ipAdress + "\u00A7" + port + "\u00A7TCP\u00A7" + "7777"
					+ "\u00A7" + ownPhone + "\u00A7" + "\u00A7" + "\u00A7" + "\u00A7" + "\u00A7" + "DHCP_ON" + "\u00A7" + "IP" + "\u00A7"
					+ "LIC_OFF";
		}
		message.Category = SMS_Message.SMSCategory.SYS;
		// Marks the first slot of the message's LocalConfigured array before the message is handed
		// over.
		message.LocalConfigured[0] = true;
		new System_Message(message, this);
	}

	/**
	 * Starts the Settings_Manager service, passing the given text as the "getSettings" extra.
	 */
	private void GetSetup(String settings) {
		Intent setup_intent = new Intent(this, Settings_Manager.class);
		setup_intent.putExtra("getSettings", settings);
		startService(setup_intent);
	}

	@Override
	public void onBackPressed() {
		// Only closes this activity, without calling the default back handling.
		finish();
	}

	// Set up a listener whenever a key changes
	@Override
	public void onResume() {
		super.onResume();
		// Reloads the preferences and refreshes every summary (empty key). It then re-shows any
		// pending dialog, which brings the dialog back after the screen returns to the foreground.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		UpdatePreferenceSummary("",prefs);
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		ShowSetupDialog();
		ShowLicenseDialog();
	}

	@Override
	protected void onPause() {
		if (LogService.LOG_DEBUG)
			LogService.getInstance()
					.writeToLog("DEBUG", "SwanMobile", "Preference paused ...");
		super.onPause();
		// Pairs with the registration in onResume, so preference changes made while the screen is
		// hidden trigger none of the side effects in UpdatePreferenceSummary.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		if (LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile",
					"Preference destroyed ...");
		// Pairs with the registration in onCreate. It also cancels every notification this app has
		// posted.
		unregisterReceiver(timeout_receiver);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
				.cancelAll();

		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Every changed key goes through UpdatePreferenceSummary, including keys this class writes
		// itself, such as the log flags.
		UpdatePreferenceSummary(key, sharedPreferences);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQ_ENTER_PIN:
			// Leaving the PIN checkbox unchecked requires a returned PIN that is non-null,
			// non-empty and equal to a non-empty stored PIN. Stored PIN 1234 with returned 1234
			// keeps it unchecked; returned 9999, an empty value, or an empty stored PIN re-checks
			// the box and shows the wrong PIN toast.
			String pinSettings = data.getStringExtra("PIN");
			if (pinSettings != null) {
				if (!pinSettings.equals("")) {
					// The stored PIN falls back to SwanMobile.STATIC_PIN_CODE_START when
					// SETTINGS_PIN was never saved.
					if (!prefs.getString(SETTINGS_PIN, SwanMobile.STATIC_PIN_CODE_START).equals("")) {				
						if (!prefs.getString(SETTINGS_PIN, SwanMobile.STATIC_PIN_CODE_START).equals(pinSettings)) {
							CheckBoxPreference pref = (CheckBoxPreference) getPreferenceScreen().findPreference(PREF_PIN_CHK_BOX);
							pref.setChecked(true);
							Toast toast = Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else
					{
						CheckBoxPreference pref = (CheckBoxPreference) getPreferenceScreen().findPreference(PREF_PIN_CHK_BOX);
						pref.setChecked(true);
						Toast toast = Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else
				{
					CheckBoxPreference pref = (CheckBoxPreference) getPreferenceScreen().findPreference(PREF_PIN_CHK_BOX);
					pref.setChecked(true);
					Toast toast = Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				// Re-checking the box fires the change listener again, but because the value is
				// now true no new PIN screen is started.
				CheckBoxPreference pref = (CheckBoxPreference) getPreferenceScreen().findPreference(PREF_PIN_CHK_BOX);
				pref.setChecked(true);
				Toast toast = Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG);
				toast.show();
			}
			break;
		}
	}

	/**
	 * An empty key refreshes every summary, as done from onResume; any other key runs only its own
	 * branch. The last-update summary is refreshed on every call.
	 */
	private void UpdatePreferenceSummary(String key, SharedPreferences sharedPreferences) {
		UpdateIPSetupReceivedTime();
		if (key.equals("")) {
			UpdateSetupSummary();
			UpdateSetupIPAddressSummary();
			UpdateSetupIPPortSummary();
			UpdateSetupOwnPhoneSummary();
		} else {
			if(key.equals(PREF_PIN_CHK_BOX)) {
				// Reacts only to unchecking, since that is the change that needs the PIN. The
				// Bundle under "BackPressed" with Allow=true is passed to the PIN activity.
				if(prefs.getBoolean(PREF_PIN_CHK_BOX, false) == false) {
					intent = new Intent(Settings.this, PIN.class);
					Bundle allowed = new Bundle();
					allowed.putBoolean("Allow", true);
					intent.putExtra("BackPressed", allowed);
					startActivityForResult(intent, REQ_ENTER_PIN);
				}
			}
			
			if (key.equals(PREF_SOUND_CHK_BOX)) {
				if (prefs.getBoolean(PREF_SOUND_CHK_BOX, false) == false) {
					if (LogService.LOG_DEBUG)
						LogService
								.getInstance()
								.writeToLog("DEBUG", "SwanMobile",
										"Sound disabled by user");
				} else {
					if (LogService.LOG_DEBUG)
						LogService.getInstance().writeToLog("DEBUG",
								"SwanMobile", "Sound enabled by user");
				}
			}
			if (key.equals(PREF_VOLUME_SETTING)) {
				DialogPreference pref = (DialogPreference) getPreferenceScreen()
						.findPreference(PREF_VOLUME_SETTING);
				sharedPreferences.getInt(PREF_VOLUME_SETTING, 0);
				// Resets the volume entry's title to the fixed slider title string whenever the
				// volume value changes.
				pref.setTitle(this
						.getString(R.string.settings_slider_title)
				);
			}
				
			if (key.equals(PREF_CTLINK_IPADDRESS)) {
				UpdateSetupIPAddressSummary();
			}
			if (key.equals(PREF_CTLINK_PORT)) {
				UpdateSetupIPPortSummary();
			}
			if (key.equals(PREF_OWN_PHONE)) {
				UpdateSetupOwnPhoneSummary();
			}
			if (key.equals(PREF_LOG_ENABLED_CHK_BOX)) {
				// The one log checkbox drives both the global and the file log flags together.
				// These writes call this listener again with keys that match no branch here, so
				// they only refresh the last-update summary.
				editor = prefs.edit();
				if(sharedPreferences.getBoolean(PREF_LOG_ENABLED_CHK_BOX, false)) {
					editor.putBoolean(SETTINGS_LOG_GLOBAL_ENABLED, true);
					editor.putBoolean(SETTINGS_FILELOG_ENABLED, true);
				}
				else
				{
					editor.putBoolean(SETTINGS_LOG_GLOBAL_ENABLED, false);
					editor.putBoolean(SETTINGS_FILELOG_ENABLED, false);
				}
				editor.apply();
				
				// Hands LogService the application context again after the log flags change.
				LogService.getInstance().LogServiceSetContext(getApplicationContext());
			}
			
			if(key.equals(PREF_USE_NOTIFICATION_CHK_BOX)) {
				// Acts when the notification option is turned off and this app cannot draw
				// overlays: it opens the system overlay permission screen for this package.
				if (!prefs.getBoolean(PREF_USE_NOTIFICATION_CHK_BOX, true)) {
					// ask for the overlay permission if it is missing
					if (!android.provider.Settings.canDrawOverlays(this)) {
						startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getPackageName())), 47122);
					}
				}
			}
		}
	}

	private void UpdateSetupIPAddressSummary() {
		EditTextPreference pref = (EditTextPreference) getPreferenceScreen()
				.findPreference(PREF_CTLINK_IPADDRESS);
		// A null text means the value was never stored, so the generic summary string is shown;
		// otherwise the stored value, even an empty one, becomes the summary.
		if (pref.getText() == null) {
			pref.setSummary(getString(R.string.settings_ctlink_ipaddress_summary));
		} else {
			pref.setSummary(pref.getText());
		}
	}

	private void UpdateSetupIPPortSummary() {
		EditTextPreference pref = (EditTextPreference) getPreferenceScreen()
				.findPreference(PREF_CTLINK_PORT);
		if (pref.getText() == null) {
			pref.setSummary(getString(R.string.settings_ctlink_port_summary));
		} else {
			pref.setSummary(pref.getText());
		}
	}

	private void UpdateSetupOwnPhoneSummary() {
		EditTextPreference pref = (EditTextPreference) getPreferenceScreen()
				.findPreference(PREF_OWN_PHONE);
		if (pref.getText() == null) {
			pref.setSummary(getString(R.string.settings_own_phone_summary));
		} else {
			pref.setSummary(pref.getText());
		}
	}

	private void UpdateSetupSummary() {
	}

	private void UpdateIPSetupReceivedTime() {
		Preference pref = getPreferenceScreen().findPreference(
				PREF_CTLINK_UPDATE);
		long time_lastsetupreceived = prefs.getLong(
				SETTINGS_LAST_CTLINK_SETUP_RECEIVED, 0);

		// A stored time of 0, which is also the default when the key is absent, means no setup was
		// ever received and shows the fallback text.
		if (time_lastsetupreceived == 0) {
			pref.setSummary(
					getString(R.string.settings_ctlink_update_summary)
							+ " "
							+ getString(R.string.settings_update_time_summary_1));
		} else {
			// The stored value is taken as milliseconds since the epoch and formatted with
			// Alarm_Message.DateFormat after the update summary prefix.
			Date receivedTime = new Date(time_lastsetupreceived);
			pref.setSummary(getString(R.string.settings_ctlink_update_summary)
					+ " " + Alarm_Message.DateFormat.format(receivedTime));
		}
	}
}
