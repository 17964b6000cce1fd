/*
 * Full-screen tabbed activity shown when an alarm arrives. It wakes the device and displays over
 * the lock screen. It reads the Alarm_Message passed in the launching intent, chooses the header
 * icon and title from the alarm type, and builds two tabs, details and history, each hosting its
 * own activity with the alarm forwarded. A clock label is refreshed every second through a
 * Handler. The clock updates and a broadcast receiver are started in onCreate and stopped in
 * onDestroy.
 */
package com.renraro.swanmobile;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import java.util.Calendar;

public class New_Alarm extends TabActivity {

	private SharedPreferences prefs;
	private TabHost tabHost;
	private TextView clock;
	private TextView newalarm;
	private Handler hUpdateClock = new Handler();
	private ImageView iconHeader;
	private TextView tHeader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Resources resources = getResources();
		
		// The window flags are added before super.onCreate and setContentView, so the alarm turns
		// the screen on, stays lit and appears above the keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_alarm);
		
		if (LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "New_Alarm created");
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	
		
		if (prefs.getBoolean("PREF_SCREENLOCK_CHK_BOX", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}				
		
		// The launching intent must carry a parcelable Alarm_Message under
		// "AlarmHandler_NewAlarm". Otherwise extras or alm is null, and reading the alarm type
		// throws.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		Alarm_Message alm = extras.getParcelable("AlarmHandler_NewAlarm");
		Alarm_Message.AlarmTypes alarmType = alm.Alarm_Type;
		// getBoolean returns false when the queued flag is missing.
		Boolean queuedAlarm = extras.getBoolean("AlarmHandler_QueuedAlarm");
		
		// The detail tab receives both the alarm and the queued flag. The history tab receives
		// only the alarm.
		Intent tab1Intent = new Intent(this, AlarmDetailTab.class);
		tab1Intent.putExtra("NewAlarm", alm);
		tab1Intent.putExtra("QueuedAlarm", queuedAlarm);
		
		Intent tab2Intent = new Intent(this, AlarmHistoryTab.class);
		tab2Intent.putExtra("NewAlarm", alm);
		
		IntentFilter Newalarmfilter = new IntentFilter();
		Newalarmfilter.addAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");
		// From Android 13, a runtime-registered receiver must declare whether it is exported.
		// RECEIVER_NOT_EXPORTED keeps out broadcasts sent by other apps.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
			registerReceiver(broadcastReceiver, Newalarmfilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(broadcastReceiver, Newalarmfilter);
				
		clock = (TextView)findViewById(R.id.newalarm_clock_text);
		// Removing any pending post first leaves at most one clock callback queued. The first tick
		// comes after 100 ms, and each later tick comes 1000 ms after the previous one.
		hUpdateClock.removeCallbacks(rUpdateClock);
		hUpdateClock.postDelayed(rUpdateClock, 100);
		
		// The type is matched by independent checks. DEFAULT, UNKNOWN, PATIENT_CALL and PRESENCE
		// share the person icon. A type that none of the checks match keeps whatever icon and
		// header the layout defines.
		if (alarmType == Alarm_Message.AlarmTypes.DEFAULT) {
			iconHeader = (ImageView)findViewById(R.id.newalarm_icon);
			iconHeader.setImageResource(R.drawable.alarm_person);
			tHeader = (TextView)findViewById(R.id.newalarm_header_text);
			tHeader.setText(getString(R.string.newalarm_header));
		}
		if (alarmType == Alarm_Message.AlarmTypes.UNKNOWN) {
			iconHeader = (ImageView)findViewById(R.id.newalarm_icon);
			iconHeader.setImageResource(R.drawable.alarm_person);
			tHeader = (TextView)findViewById(R.id.newalarm_header_text);
			tHeader.setText(getString(R.string.newalarm_header));
		}
		if (alarmType == Alarm_Message.AlarmTypes.INFO_TECH) {
			iconHeader = (ImageView)findViewById(R.id.newalarm_icon);
			iconHeader.setImageResource(R.drawable.info);
			tHeader = (TextView)findViewById(R.id.newalarm_header_text);
			tHeader.setText(getString(R.string.newalarm_info_header));
		}
		if (alarmType == Alarm_Message.AlarmTypes.BATTERY) {
			iconHeader = (ImageView)findViewById(R.id.newalarm_icon);
			iconHeader.setImageResource(R.drawable.battery_critical);
			tHeader = (TextView)findViewById(R.id.newalarm_header_text);
			tHeader.setText(getString(R.string.newalarm_battery_header));
		}
		if (alarmType == Alarm_Message.AlarmTypes.PRESENCE) {
			iconHeader = (ImageView)findViewById(R.id.newalarm_icon);
			iconHeader.setImageResource(R.drawable.alarm_person);
			tHeader = (TextView)findViewById(R.id.newalarm_header_text);
			tHeader.setText(getString(R.string.newalarm_presence_header));
		}
		if (alarmType == Alarm_Message.AlarmTypes.PATIENT_CALL) {
			iconHeader = (ImageView)findViewById(R.id.newalarm_icon);
			iconHeader.setImageResource(R.drawable.alarm_person);
			tHeader = (TextView)findViewById(R.id.newalarm_header_text);
			tHeader.setText(getString(R.string.newalarm_header));
		}
		if (alarmType == Alarm_Message.AlarmTypes.ASSISTANCE_CALL) {
			iconHeader = (ImageView)findViewById(R.id.newalarm_icon);
			iconHeader.setImageResource(R.drawable.emergency);
			tHeader = (TextView)findViewById(R.id.newalarm_header_text);
			// An assistance call shows the emergency title when that preference is on, and the
			// assistance title otherwise. The emergency icon is used in both cases.
			if (prefs.getBoolean("PREF_ASSISTANCE_CHK_BOX", false))
				tHeader.setText(getString(R.string.newalarm_emergency_header));
			else
				tHeader.setText(getString(R.string.newalarm_assistance_header));
		}
		if (alarmType == Alarm_Message.AlarmTypes.DEMENTIA) {
			iconHeader = (ImageView)findViewById(R.id.newalarm_icon);
			iconHeader.setImageResource(R.drawable.dementia);
			tHeader = (TextView)findViewById(R.id.newalarm_header_text);
			tHeader.setText(getString(R.string.newalarm_dementia_header));
		}
		if (alarmType == Alarm_Message.AlarmTypes.EMERGENCY) {
			iconHeader = (ImageView)findViewById(R.id.newalarm_icon);
			iconHeader.setImageResource(R.drawable.emergency);
			tHeader = (TextView)findViewById(R.id.newalarm_header_text);
			tHeader.setText(getString(R.string.newalarm_emergency_header));
		}
		if (alarmType == Alarm_Message.AlarmTypes.ASSAULT) {
			iconHeader = (ImageView)findViewById(R.id.newalarm_icon);
			iconHeader.setImageResource(R.drawable.assault);
			tHeader = (TextView)findViewById(R.id.newalarm_header_text);
			tHeader.setText(getString(R.string.newalarm_assault_header));
		}
		if (alarmType == Alarm_Message.AlarmTypes.FIRE) {
			iconHeader = (ImageView)findViewById(R.id.newalarm_icon);
			iconHeader.setImageResource(R.drawable.fire);
			tHeader = (TextView)findViewById(R.id.newalarm_header_text);
			tHeader.setText(getString(R.string.newalarm_fire_header));
		}
		if (alarmType == Alarm_Message.AlarmTypes.HEART_ATTACK) {
			iconHeader = (ImageView)findViewById(R.id.newalarm_icon);
			iconHeader.setImageResource(R.drawable.heart_attack);
			tHeader = (TextView)findViewById(R.id.newalarm_header_text);
			tHeader.setText(getString(R.string.newalarm_heart_attack_header));
		}
		if (alarmType == Alarm_Message.AlarmTypes.PATIENT_CALL_ACK) {
			iconHeader = (ImageView)findViewById(R.id.newalarm_icon);
			iconHeader.setImageResource(R.drawable.alarm_person_accepted);
			tHeader = (TextView)findViewById(R.id.newalarm_header_text);
			tHeader.setText(getString(R.string.newalarm_remote_ack_header));
		}
		
		newalarm = (TextView)findViewById(R.id.newalarm_pendingalarm_text);
		newalarm.setVisibility(View.INVISIBLE);
		
		// setupTabHost must run before setupTab, because it assigns tabHost. Tab 0 is the details
		// tab, which is the one selected.
		setupTabHost();
		TextView tab = new TextView(this);
		setupTab(tab, resources.getString(R.string.newalarmtab_details), tab1Intent, R.layout.tabs_bg_alarm);
		tab = new TextView(this);
		setupTab(tab, resources.getString(R.string.newalarmtab_history), tab2Intent, R.layout.tabs_bg_history);

		tabHost.setCurrentTab(0);
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {			
			intent.getExtras();
		}
	};
	
	@Override
	public void onDestroy()	{
		// Stops the clock before the activity goes away. unregisterReceiver pairs with the
		// registration in onCreate, and calling it without that registration would throw.
		hUpdateClock.removeCallbacks(rUpdateClock);
		rUpdateClock = null;
		
		unregisterReceiver(broadcastReceiver);
		
		if (LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "New_Alarm destroyed");
		
		super.onDestroy();
	}
	
	private void setupTabHost() {
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabHost.getTabWidget().setDividerDrawable(R.drawable.divider);
	}

	/**
	 * The indicator comes from the given layout. The later setContent(intent) replaces the view
	 * factory, so the tab hosts the activity started by the intent.
	 */
	private void setupTab(final View view, final String tag, Intent intent, 
			int tabId) {
		View tabview = createTabView(tabHost.getContext(), tag, tabId);
		
		TabSpec setContent = tabHost.newTabSpec(tag).setIndicator(tabview)
				.setContent(new TabContentFactory() {
					public View createTabContent(String tag) {
						return view;
					}
				});
		setContent.setContent(intent);
		tabHost.addTab(setContent);
	}

	/**
	 * Inflates the tab layout without a parent. That layout must contain a TextView with id
	 * tabsText to receive the label.
	 */
	private static View createTabView(final Context context, final String text, int tabId) {
		View view = LayoutInflater.from(context).inflate(tabId, null);
		TextView tv = (TextView)view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}
	
	/**
	 * Shows the hour and minute on a 24-hour clock, for example 9:05 as "09:05", then reposts
	 * itself one second later.
	 */
	private Runnable rUpdateClock = new Runnable(){		
		public void run(){
			final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			final int minute = Calendar.getInstance().get(Calendar.MINUTE);
			clock.setText(String.format("%02d:%02d", hour, minute));
			
			hUpdateClock.postDelayed(this, 1000);	
		}
	};
}
