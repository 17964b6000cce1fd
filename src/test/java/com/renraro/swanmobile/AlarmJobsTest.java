package com.renraro.swanmobile;

import static com.renraro.swanmobile.AppStartTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravavia.ctlink.client.ctClient;
import com.dravavia.ctlink.client.ctClientMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.AlarmServerStub;

/** Issue 4: the ctLink jobs from the app's start, against the alarm-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

	private Application app;
	private SharedPreferences prefs;
	private AlarmServerStub stub;
	private ctClient client;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@After
	public void tearDown() {
		if (client != null) client.onDestroy();
		if (stub != null) stub.stop();
	}

	/** Starts the stand-in with these lines, points the app at it over IP and launches the app. */
	private SwanMobile start(String... lines) throws Exception {
		stub = new AlarmServerStub(0, 0, Arrays.asList(lines));
		stub.start();
		prefs.edit().putString("settings_system_phone", "+4911").putString("settings_use_ip_sms", "IP")
				.putString("settings_udp_tcp", "TCP").putString("settings_system_ip", "127.0.0.1")
				.putInt("settings_system_ip_port", stub.getPort()).putInt("settings_system_udp_port", stub.getUdpPort())
				.putString("settings_unit_phone", "0699").putBoolean("PREF_NFC_REQUIRED_CHK_BOX", false).commit();
		services();
		SwanMobile main = launch();
		waitFor(() -> stub.received(AlarmServerStub.CONNECT).size() == 1);
		return main;
	}

	/** Android binds the services the app asks for; here each is made and handed over. */
	private void services() {
		bindable(ctClientSwanMobileService.class);
		client = bindable(ctClient.class);
		bindable(Settings_Manager.class);
		bindable(AlarmHandler.class);
		bindable(Group_Manager.class);
		bindable(Contact_Manager.class);
		Robolectric.buildService(AlarmDbService.class).create(); // AlarmHandler starts it for the alarm store
	}

	private <T extends Service> T bindable(Class<T> cls) {
		T s = Robolectric.buildService(cls).create().get();
		Intent i = new Intent(app, cls);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, cls), s.onBind(i));
		return s;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Prints what the screen shows: one line per visible text and button. */
	private static void printScreen(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("[main screen] " + ((TextView) v).getText());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			printScreen(((ViewGroup) v).getChildAt(i));
	}

	private String notificationText() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(1).extras.getCharSequence("android.text").toString();
	}

	private static Object element(ctClientMessage m, int i) {
		return m.getElement(m.getPayload(), i).Data.get(0);
	}

	@Test
	public void connectShowsConnectedAndReconnects() throws Exception {
		// the disconnect alert shows after a delay of 0 s
		prefs.edit().putInt("PREF_NOTIFICATION_SETTING", 1).putInt("PREF_DISCONNECT_NOTIFICATION_DELAY", 0)
				.putInt("settings_native_alive_tick", 1).commit();
		SwanMobile main = start();
		ctClientMessage connect = stub.received(AlarmServerStub.CONNECT).get(0);
		assertEquals("0699", element(connect, 1));
		assertEquals(1, stub.registrations());
		assertTrue(prefs.getBoolean(ctClientSwanMobileService.SWANMOBILESERVICE_CONNECTION_STATUS, false));
		assertEquals(main.getString(R.string.notification_content_connected), notificationText());
		printScreen(main.getWindow().getDecorView());
		System.out.println("[main screen] status bar: " + notificationText());
		// answered alive requests keep the link
		waitFor(() -> stub.alives() >= 2);
		assertTrue(prefs.getBoolean(ctClientSwanMobileService.SWANMOBILESERVICE_CONNECTION_STATUS, false));

		int port = stub.getPort();
		stub.stop();
		waitFor(() -> !prefs.getBoolean(ctClientSwanMobileService.SWANMOBILESERVICE_CONNECTION_STATUS, true));
		waitFor(() -> nextActivity(Disconnectbox.class) != null);
		assertEquals(main.getString(R.string.notification_content_disconnected), notificationText());

		stub = new AlarmServerStub(port, 0, Arrays.<String>asList());
		stub.start();
		waitFor(() -> stub.received(AlarmServerStub.CONNECT).size() == 1);
		waitFor(() -> prefs.getBoolean(ctClientSwanMobileService.SWANMOBILESERVICE_CONNECTION_STATUS, false));
	}

	@Test
	public void raiseAlarmButtonSendsNotification() throws Exception {
		prefs.edit().putInt("settings_extra_button", 1).commit(); // the setup's extra-button option
		SwanMobile main = start();
		assertEquals(View.VISIBLE, main.findViewById(R.id.alarmbutton).getVisibility());
		main.findViewById(R.id.alarmbutton).performClick();
		waitFor(() -> stub.received(AlarmServerStub.RAISEALARM).size() == 1);
		ctClientMessage raise = stub.received(AlarmServerStub.RAISEALARM).get(0);
		assertEquals("0699", element(raise, 1));
		assertEquals(0, element(raise, 2)); // NORMAL_ALARM
	}

	@Test
	public void setupRequestFromSettingsSetsPreferences() throws Exception {
		stub = new AlarmServerStub(0, 0, Arrays.asList("setup sound=15;ccode=1#;pcode=6#;system=+4922;cphone=0613;"
				+ "csvphone=0614;pin=2468;battwarn=30;battlow=15;alive=0;keepalive=0;crypto=0;location=0;extrabutton=1;"
				+ "voip=0;sipuser=sam;sippass=;sipdomain=;sipproxy=;nativealive=40"));
		stub.start();
		// not set up yet: the user types the server's address, its port and the own phone into Settings
		prefs.edit().putString(Settings.PREF_CTLINK_IPADDRESS, "127.0.0.1")
				.putString(Settings.PREF_CTLINK_PORT, String.valueOf(stub.getPort()))
				.putString(Settings.PREF_OWN_PHONE, "0699").putBoolean("PREF_NFC_REQUIRED_CHK_BOX", false).commit();
		services();
		launch();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		Preference update = settings.findPreference(Settings.PREF_CTLINK_UPDATE);
		update.getOnPreferenceClickListener().onPreferenceClick(update);

		waitFor(() -> stub.received(AlarmServerStub.SETUP).size() == 1);
		assertEquals("0699", element(stub.received(AlarmServerStub.SETUP).get(0), 1));
		waitFor(() -> prefs.getLong("settings_ctlink_setup_received", 0) != 0);
		assertEquals("0613", prefs.getString("settings_cphone", ""));
		assertEquals("2468", prefs.getString("settings_pin", ""));
		assertEquals(15, prefs.getInt("settings_sounddur", 0));
		assertEquals(15, prefs.getInt("settings_low_batt_level", 0));
		assertEquals(1, prefs.getInt("settings_extra_button", 0));
		assertEquals("sam", prefs.getString("settings_sip_username", ""));
		assertEquals(40, prefs.getInt("settings_native_alive_tick", 0));
		// the own phone from Settings is now the system phone: the main screen is set up
		assertEquals("0699", prefs.getString("settings_system_phone", ""));
	}

	private Intent nextActivity(Class<?> cls) {
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return i;
		return null;
	}

	/** Sends the alarm from the stand-in and opens the details tab of the New_Alarm screen that AlarmHandler starts. */
	private AlarmDetailTab showAlarm(String alarm) throws Exception {
		prefs.edit().putLong("settings_ctlink_setup_received", 1L).commit(); // set up before: no PIN asked
		start(alarm);
		waitFor(() -> stub.received(AlarmServerStub.ACK_CLIENT_TO_SERVER).size() == 1); // the app acks the alarm
		Intent show = null;
		for (int s = 0; s < 5 && show == null; s++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // AlarmHandler's alarm tick
			show = nextActivity(New_Alarm.class);
		}
		assertNotNull(show);
		New_Alarm screen = Robolectric.buildActivity(New_Alarm.class, show).setup().get();
		// the details tab as New_Alarm's tab host starts it
		Intent tab = new Intent(screen, AlarmDetailTab.class)
				.putExtra("NewAlarm", (Alarm_Message) show.getParcelableExtra("AlarmHandler_NewAlarm"))
				.putExtra("QueuedAlarm", false);
		ActivityController<AlarmDetailTab> c = Robolectric.buildActivity(AlarmDetailTab.class, tab);
		shadowOf(c.get()).setParent(screen);
		return c.setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void alarmIsShownAndAccepted() throws Exception {
		AlarmDetailTab tab = showAlarm("alarm id=42;type=30;time=5;cin=C1;name=Ann Smith;address=Main St 1;phone=0611;details=Fell");
		assertEquals("Ann Smith", text(tab, R.id.newalarmname_text));
		assertEquals("Main St 1", text(tab, R.id.newalarmaddress_text));
		assertEquals("0611", text(tab, R.id.newalarmphone_text));
		assertEquals("Fell", text(tab, R.id.newalarmdetails_text));

		tab.findViewById(R.id.newalarm_acceptbutton).performClick();
		waitFor(() -> stub.received(AlarmServerStub.ALARMRESPONSE).size() == 1);
		ctClientMessage response = stub.received(AlarmServerStub.ALARMRESPONSE).get(0);
		assertEquals(42, element(response, 2));
		assertEquals((byte) 0, element(response, 3)); // accepted
		assertEquals(AlarmServerStub.SERVER_TAG, response.getTagDestination());
		// ending the accepted alarm (confirmed) stores it as accepted
		confirmReject(tab);
		assertEquals("Ann Smith", listed(R.id.alarmdetail_accept));
	}

	/** Presses reject and confirms it in the Alertbox. */
	private static void confirmReject(AlarmDetailTab tab) {
		tab.findViewById(R.id.newalarm_rejectbutton).performClick();
		Intent confirm = shadowOf(tab).getNextStartedActivityForResult().intent;
		assertEquals(Alertbox.class.getName(), confirm.getComponent().getClassName());
		shadowOf(tab).receiveResult(confirm, Alertbox.ReturnCode.ACCEPTED.ordinal(), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The name of the one alarm that AlarmDetailsMain lists under the button's state. */
	private String listed(int button) {
		AlarmDetailsMain main = Robolectric.buildActivity(AlarmDetailsMain.class).setup().get();
		main.findViewById(button).performClick();
		Intent list = shadowOf(main).getNextStartedActivity();
		AlarmDetailsList l = Robolectric.buildActivity(AlarmDetailsList.class, list).setup().get();
		assertEquals(1, l.getListAdapter().getCount());
		return ((Alarm_Message) l.getListAdapter().getItem(0)).Name;
	}

	@Test
	public void alarmRejectedSendsRejectResponse() throws Exception {
		AlarmDetailTab tab = showAlarm("alarm id=43;type=30;time=5;name=Bob;address=High St 2;phone=0612;details=Call");
		confirmReject(tab);
		waitFor(() -> stub.received(AlarmServerStub.ALARMRESPONSE).size() == 1);
		ctClientMessage response = stub.received(AlarmServerStub.ALARMRESPONSE).get(0);
		assertEquals(43, element(response, 2));
		assertEquals((byte) 1, element(response, 3)); // rejected
		assertEquals("Bob", listed(R.id.alarmdetails_cancel));
	}
}
