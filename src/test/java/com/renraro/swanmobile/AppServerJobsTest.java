package com.renraro.swanmobile;

import static com.renraro.swanmobile.AppStartTest.enterPin;
import static com.renraro.swanmobile.AppStartTest.launch;
import static com.renraro.swanmobile.AppStartTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.AlarmServerStub;

/** Issue 5: the jobs in which the alarm server takes part, against the stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AppServerJobsTest {

	private Application app;
	private SharedPreferences prefs;
	private AlarmServerStub stub;
	private ctClient client;
	private ctClientSwanMobileService link;
	private Group_Manager gm;
	private Contact_Manager cm;
	private SwanMobile main;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@After
	public void tearDown() {
		if (client != null)
			client.onDestroy();
		if (stub != null)
			stub.stop();
	}

	/** A service as Android binds it: created once, its binder handed to whoever binds it. */
	private <T extends Service> T bindable(Class<T> cls) {
		T s = Robolectric.buildService(cls).create().get();
		Intent i = new Intent(app, cls);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, cls), s.onBind(i));
		return s;
	}

	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** The stand-in with these input lines, and the app started in IP mode against it, connected. */
	private void connect(String... lines) throws Exception {
		stub = new AlarmServerStub(0, 0, Arrays.asList(lines));
		stub.start();
		prefs.edit().putString("settings_system_phone", "+4911").putString("settings_unit_phone", "4711")
				.putString("settings_use_ip_sms", "IP").putString("settings_udp_tcp", "TCP")
				.putString("settings_system_ip", "127.0.0.1").putInt("settings_system_ip_port", stub.getPort())
				.putInt("settings_system_udp_port", stub.getUdpPort()).putBoolean("PREF_NFC_REQUIRED_CHK_BOX", false)
				.commit();
		client = bindable(ctClient.class);
		bindable(Settings_Manager.class);
		bindable(AlarmHandler.class);
		gm = bindable(Group_Manager.class);
		cm = bindable(Contact_Manager.class);
		link = bindable(ctClientSwanMobileService.class);
		main = launch();
		waitUntil(() -> link.isConnected() && stub.received(AlarmServerStub.CONNECT).size() > 0);
	}

	/** Hands the started services of the service's class to it, as Android would. */
	private void deliverStarted(Service s) {
		Intent i;
		List<Intent> other = new ArrayList<Intent>();
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (i.getComponent().getClassName().equals(s.getClass().getName()))
				s.onStartCommand(i, 0, 1);
			else
				other.add(i);
		}
		for (Intent o : other)
			app.startService(o);
	}

	private static List<Object> values(ctClientMessage m) {
		List<Object> v = new ArrayList<Object>();
		for (int i = 0; i < m.getNumberOfElements(m.getPayload()); i++)
			v.add(m.getElement(m.getPayload(), i).Data.get(0));
		return v;
	}

	private List<Object> lastReceived(short subtype) throws InterruptedException {
		waitUntil(() -> !stub.received(subtype).isEmpty());
		List<ctClientMessage> l = stub.received(subtype);
		return values(l.get(l.size() - 1));
	}

	@Test
	public void contactPersonStartShowsServersAnswer() throws Exception {
		connect("contact group=Day;status=1;contact=Anna Berg");
		Contact contact = Robolectric.buildActivity(Contact.class).setup().get();
		contact.findViewById(R.id.contact_start).performClick();
		Intent pinRequest = nextStarted(contact, PIN.class);
		shadowOf(contact).receiveResult(pinRequest, Activity.RESULT_OK, enterPin(pinRequest, "2468"));
		deliverStarted(cm);

		List<Object> sent = lastReceived(AlarmServerStub.CONTACTPERSON);
		assertEquals((byte) 1, sent.get(2));
		assertEquals("2468", sent.get(3));
		waitUntil(() -> "Anna Berg".equals(((TextView) main.findViewById(R.id.contact_person_text)).getText().toString()));
		assertFalse(prefs.getBoolean(Contact.CONTACT_PENDING, true));
	}

	@Test
	public void contactPersonWithoutAnswerTimesOut() throws Exception {
		connect(); // the stand-in has no answer
		prefs.edit().putString(Contact.CONTACT_PIN, "2468").commit();
		Intent stop = new Intent(app, Contact_Manager.class).putExtra("cmdContact", Contact.COMMAND.CONTACT_STOP.name());
		cm.onStartCommand(stop, 0, 1);
		lastReceived(AlarmServerStub.CONTACTPERSON);
		assertTrue(prefs.getBoolean(Contact.CONTACT_PENDING, false));

		Intent timer = null;
		while ((timer = shadowOf(app).getNextStartedService()) != null
				&& !timer.getComponent().getClassName().equals(Timer_Control.class.getName()))
			;
		Robolectric.buildService(Timer_Control.class, timer).create().startCommand(0, 1);
		shadowOf(app).clearBroadcastIntents();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); // 15 s over IP
		assertFalse(prefs.getBoolean(Contact.CONTACT_PENDING, true));
		boolean hidden = false; // Contact_Manager ends the wait on the screens
		for (Intent b : shadowOf(app).getBroadcastIntents())
			hidden |= b.getSerializableExtra("CshowDialog") == Contact.DialogStatus.HIDE_GETCONTACT;
		assertTrue(hidden);
	}

	@Test
	public void groupsFromServerListedAddedAndDialled() throws Exception {
		connect("group type=1;my=Night:Anna/04912;not=Day:Bo/04913");
		deliverStarted(gm); // the refresh SwanMobile asks for once connected
		waitUntil(() -> prefs.getInt(Group.MYGROUP_COUNT, 0) == 1 && !prefs.getBoolean(Group.GROUP_PENDING, true));

		Group screen = Robolectric.buildActivity(Group.class).setup().get();
		deliverStarted(gm); // GET_MY, GET_NOT
		shadowOf(Looper.getMainLooper()).idle();
		ExpandableListView lv = screen.findViewById(R.id.expandable_listview_group);
		ExpandableListAdapter a = lv.getExpandableListAdapter();
		assertEquals(2, a.getGroupCount());
		assertEquals("Night", ((GroupParentItem) a.getGroup(0)).getName());
		assertEquals("Day", ((GroupParentItem) a.getGroup(1)).getName());

		a.getChildView(1, 0, true, null, lv).findViewById(R.id.rel_group_member).performLongClick();
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:04913"), dial.getData());

		// join "Day": OK sends the update to the server, after the refresh it already has
		int sent = stub.received(AlarmServerStub.GROUPUPDATE).size();
		View header = a.getGroupView(1, false, null, lv);
		header.findViewById(R.id.checkBox).performClick();
		screen.findViewById(R.id.btn_ok_groups).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		deliverStarted(gm);
		waitUntil(() -> stub.received(AlarmServerStub.GROUPUPDATE).size() > sent);
		List<Object> update = lastReceived(AlarmServerStub.GROUPUPDATE);
		assertTrue(update.toString(), update.contains("Day"));
	}

	@Test
	public void nfcTagReachesServer() throws Exception {
		connect();
		prefs.edit().putBoolean("PREF_NFC_REQUIRED_CHK_BOX", true).commit();
		Intent tag = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setClass(app, NfcTagScanned.class)
				.putExtra(NfcAdapter.EXTRA_ID, new byte[] { 0x04, (byte) 0xA1, 0x5C });
		NfcTagScanned s = Robolectric.buildActivity(NfcTagScanned.class, tag).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(s.getString(R.string.nfc_registered_text),
				((TextView) s.findViewById(R.id.alertbox_text_header)).getText().toString());
		assertEquals("04A15C", lastReceived(AlarmServerStub.NFCDISCOVERED).get(2));
	}

	@Test
	public void phoneStatusRequestAnsweredWithBatteryAndSignal() throws Exception {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 55)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		connect();
		// the signal changes while connected; then the server asks for the phone's status
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(-91, 0, 0),
				new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
		shadowOf(Looper.getMainLooper()).idle();
		stub.send("status");

		List<Object> status = lastReceived(AlarmServerStub.PHONESTATUS);
		assertEquals("4711", status.get(1));
		assertEquals("-91", status.get(3)); // RSSI in dBm from PhoneStateMonitor
		assertEquals((byte) 55, status.get(4)); // battery level from SensorMonitor
		assertEquals((byte) 1, status.get(5)); // on the charger
	}

	private void battery(int level) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A low battery is reported once on falling below the threshold and once on recovering. */
	@Test
	public void lowBatteryReportedOnceEachWay() throws Exception {
		prefs.edit().putInt("settings_low_batt_level", 20).commit();
		battery(80);
		connect();
		battery(15);
		battery(10);
		battery(50);
		waitUntil(() -> stub.received(AlarmServerStub.BATTERYSTATUS).size() >= 2);
		Thread.sleep(200);
		List<ctClientMessage> reports = stub.received(AlarmServerStub.BATTERYSTATUS);
		assertEquals(2, reports.size());
		assertEquals((byte) 1, values(reports.get(0)).get(2));
		assertEquals((byte) 0, values(reports.get(1)).get(2));
	}
}
