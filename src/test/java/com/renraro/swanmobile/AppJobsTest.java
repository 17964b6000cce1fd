package com.renraro.swanmobile;

import static com.renraro.swanmobile.AppStartTest.enterPin;
import static com.renraro.swanmobile.AppStartTest.launch;
import static com.renraro.swanmobile.AppStartTest.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 5: the jobs without the server (PIN, log file) and rules the others rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("settings_system_phone", "+4911").putString("settings_use_ip_sms", "SMS")
				.putBoolean("PREF_NFC_REQUIRED_CHK_BOX", false).commit();
	}

	@After
	public void logOff() {
		LogService.getInstance().updateSettings(new boolean[7]);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the services started so far, that are of the service's class, to it as Android would. */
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
		idle();
	}

	private Intent nextService(Class<?> cls) {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null)
			if (i.getComponent().getClassName().equals(cls.getName()))
				return i;
		return null;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// ---------------------------------------------------------------- groups

	private static GroupList groups(String sub, String name, String member, String phone) {
		GroupList l = new GroupList();
		l.SubCategory = sub;
		GroupItem g = new GroupItem();
		g.GroupName = name;
		g.GroupMembersName.add(member);
		g.GroupMembersPhone.add(phone);
		l.Groups.add(name);
		l.GroupsMembers.add(g);
		return l;
	}

	private static List<String> names(Intent i, String key) {
		List<String> n = new ArrayList<String>();
		for (GroupItem g : i.<GroupItem>getParcelableArrayListExtra(key))
			n.add(g.GroupName);
		return n;
	}

	/** Leaving a group sends DEL_REFRESH with the unchecked groups first (the add commands have them second). */
	@Test
	public void groupsRemoveSendsDelRefresh() {
		launch(); // answers the OK button's connect request
		Group_Manager gm = Robolectric.buildService(Group_Manager.class).create().get();
		gm.onGroupUpdateResponse(groups("MY", "Night", "Anna", "04912"), groups("NOT", "Day", "Bo", "04913"));
		idle();
		Group screen = Robolectric.buildActivity(Group.class).setup().get();
		deliverStarted(gm); // GET_MY and GET_NOT
		ExpandableListView lv = screen.findViewById(R.id.expandable_listview_group);
		lv.getExpandableListAdapter().getGroupView(0, false, null, lv).findViewById(R.id.checkBox).performClick(); // leave "Night"
		idle();
		screen.findViewById(R.id.btn_ok_groups).performClick();
		idle();
		Intent send = nextService(Group_Manager.class);
		gm.onStartCommand(send, 0, 1);
		idle();

		assertTrue(prefs.getBoolean(Group.GROUP_PENDING, false));
		assertEquals(Group.COMMAND.DEL_REFRESH.name(), send.getStringExtra("cmdGroups"));
		assertEquals(Arrays.asList("Night", "Day"), names(send, "listGroup"));
		assertTrue(names(send, "listGroup1").isEmpty());
	}

	// ---------------------------------------------------------------- NFC

	@Test
	public void nfcTagWithoutConnectionShowsError() {
		prefs.edit().putBoolean("PREF_NFC_REQUIRED_CHK_BOX", true).commit();
		launch();
		Intent tag = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setClass(app, NfcTagScanned.class)
				.putExtra(NfcAdapter.EXTRA_ID, new byte[] { 0x04, (byte) 0xA1, 0x5C });
		NfcTagScanned s = Robolectric.buildActivity(NfcTagScanned.class, tag).setup().get();
		idle();
		assertEquals(s.getString(R.string.nfc_unregistered_text), text(s, R.id.alertbox_text_header));
		for (Intent b : shadowOf(app).getBroadcastIntents())
			assertFalse(NfcTagScanned.NFC_SCANNED.equals(b.getAction()));
	}

	// ---------------------------------------------------------------- PIN

	@Test
	public void smsAlarmWithUnlistedTypeIsAPatientCall() {
		SMS_Message sms = new SMS_Message();
		sms.Messagebody = "\u00a72A\u00a75\u00a7Ann\u00a7Main St 1\u00a70611\u00a7Fell\u00a777\u00a790";
		Alarm_Message a = new Alarm_Message();
		a.parseMessage(sms);
		assertTrue(a.Flags[Alarm_Message.IsValid]);
		assertEquals(Alarm_Message.AlarmTypes.PATIENT_CALL, a.Alarm_Type);
		assertEquals("Fell", a.Details);
	}

	@Test
	public void startPinRefusesWrongAndGrantsRight() {
		prefs.edit().putLong("settings_setup_received", 1L).putBoolean("PREF_PIN_CHK_BOX", true)
				.putString("settings_pin", "1357").commit();
		SwanMobile main = launch();
		Intent pinRequest = nextStarted(main, PIN.class);
		shadowOf(main).receiveResult(pinRequest, Activity.RESULT_OK, enterPin(pinRequest, "1357"));
		assertTrue(prefs.getBoolean(SwanMobile.ACCESS_PIN_GRANTED, false));
		assertFalse(main.isFinishing());

		SwanMobile again = launch();
		pinRequest = nextStarted(again, PIN.class);
		shadowOf(again).receiveResult(pinRequest, Activity.RESULT_OK, enterPin(pinRequest, "0000"));
		assertFalse(prefs.getBoolean(SwanMobile.ACCESS_PIN_GRANTED, true));
		assertTrue(again.isFinishing());
	}

	// ---------------------------------------------------------------- log file

	private static final long MAX = 32L * 1024 * 1024;

	private File logDir() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		prefs.edit().putBoolean("settings_log_global_enabled", true).putBoolean("settings_filelog_enabled", true).commit();
		LogService.getInstance().LogServiceSetContext(app);
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "SwanMobile");
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
			Thread.sleep(20);
		assertTrue(done.getAsBoolean());
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static void oversize(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			r.setLength(MAX);
		}
	}

	@Test
	public void logFileWritesLinesAndRotatesAtLimit() throws Exception {
		File dir = logDir();
		File log = new File(dir, "logSwanMobile.txt");
		File log1 = new File(dir, "logSwanMobile1.txt");

		LogService.getInstance().writeToLog("DEBUG", "Test", "first line");
		waitFor(() -> log.exists() && log.length() > 0);
		assertTrue(read(log).contains("first line"));

		oversize(log);
		LogService.getInstance().writeToLog("DEBUG", "Test", "over the limit");
		waitFor(() -> !log.exists() && log1.length() > MAX);

		LogService.getInstance().writeToLog("DEBUG", "Test", "fresh file");
		waitFor(() -> log.exists() && log.length() > 0);
		assertTrue(read(log).contains("fresh file"));
	}

	@Test
	public void logRotationShiftsOlderFilesAndKeepsFour() throws Exception {
		File dir = logDir();
		File[] f = new File[4];
		for (int i = 0; i < 4; i++)
			f[i] = new File(dir, i == 0 ? "logSwanMobile.txt" : "logSwanMobile" + i + ".txt");
		oversize(f[0]);
		Files.write(f[1].toPath(), "one".getBytes());
		Files.write(f[2].toPath(), "two".getBytes());
		Files.write(f[3].toPath(), "three".getBytes());

		LogService.getInstance().writeToLog("DEBUG", "Test", "rotate");
		waitFor(() -> !f[0].exists() && f[1].length() > MAX);
		assertEquals("one", read(f[2]));
		assertEquals("two", read(f[3]));
		assertArrayEquals(new String[] { "logSwanMobile1.txt", "logSwanMobile2.txt", "logSwanMobile3.txt" },
				Arrays.stream(dir.list()).sorted().toArray());
	}

	@Test
	public void logIsDroppedWithoutFileLogging() throws Exception {
		File dir = logDir();
		prefs.edit().putBoolean("settings_filelog_enabled", false).commit();
		LogService.getInstance().LogServiceSetContext(app);
		LogService.getInstance().writeToLog("DEBUG", "Test", "nowhere");
		Thread.sleep(300);
		assertFalse(new File(dir, "logSwanMobile.txt").exists());
	}
}
