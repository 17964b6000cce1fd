package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Issue 2: the app's start, its menu, the boot start and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// configured for SMS: the main screen is enabled and no server is needed
		prefs.edit().putString("settings_system_phone", "+4911").putString("settings_use_ip_sms", "SMS")
				.putBoolean("PREF_NFC_REQUIRED_CHK_BOX", false).commit();
	}

	/** Launches SwanMobile as the launcher does. */
	static SwanMobile launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SwanMobile.class);
		ActivityController<SwanMobile> c = Robolectric.buildActivity(SwanMobile.class, launcher).setup();
		return c.get();
	}

	/** Next activity the given one started (for a result or not) whose class is cls. */
	static Intent nextStarted(Activity a, Class<?> cls) {
		ShadowActivity sa = shadowOf(a);
		Intent i;
		while ((i = sa.getNextStartedActivity()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return i;
		}
		return null;
	}

	/** Plays the PIN screen that `request` started: types pin, presses OK, returns its result. */
	static Intent enterPin(Intent request, String pin) {
		PIN p = Robolectric.buildActivity(PIN.class, request).setup().get();
		((EditText) p.findViewById(R.id.pin_text)).setText(pin);
		p.findViewById(R.id.pin_ok).performClick();
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		return shadowOf(p).getResultIntent();
	}

	@Test
	public void appStartShowsMainScreen() {
		SwanMobile main = launch();

		for (int id : new int[] { R.id.alarmdetails, R.id.alarmgroups, R.id.contact_person }) {
			Button b = main.findViewById(id);
			assertEquals(View.VISIBLE, b.getVisibility());
			assertTrue(b.isEnabled());
		}
		// the raise-alarm button shows only with the extra-button option over IP
		assertEquals(View.INVISIBLE, main.findViewById(R.id.alarmbutton).getVisibility());
		assertEquals(main.getString(R.string.contact_person_idle),
				((TextView) main.findViewById(R.id.contact_person_text)).getText().toString());
		// running / connection status in the status bar
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(main.getString(R.string.notification_content_swanmobile), shadowOf(nm)
				.getNotification(SwanMobile.SWANMOBILE_RUNNING_NOTIFICATION_ID).extras.getCharSequence("android.text").toString());
		// the start-up service is started with the app
		Intent svc = shadowOf(app).getNextStartedService();
		assertEquals(Start_SwanMobile_Service.class.getName(), svc.getComponent().getClassName());
	}

	@Test
	public void menuOpensSettingsBehindPin() {
		SwanMobile main = launch();
		Menu menu = shadowOf(main).getOptionsMenu();
		for (int id : new int[] { R.id.settings_menu_item, R.id.about_menu_item, R.id.exit_menu_item })
			assertNotNull(menu.findItem(id));
		shadowOf(main).clickMenuItem(R.id.settings_menu_item);
		Intent pinRequest = nextStarted(main, PIN.class);
		assertNotNull(pinRequest);

		// wrong PIN: refused, no Settings
		shadowOf(main).receiveResult(pinRequest, Activity.RESULT_OK, enterPin(pinRequest, "9999"));
		assertNull(nextStarted(main, Settings.class));
		assertEquals(main.getString(R.string.settings_wrong_pin), ShadowToast.getTextOfLatestToast());

		// the PIN from the settings opens Settings
		prefs.edit().putString("PREF_PIN_SETTINGS", "4711").commit();
		shadowOf(main).clickMenuItem(R.id.settings_menu_item);
		pinRequest = nextStarted(main, PIN.class);
		shadowOf(main).receiveResult(pinRequest, Activity.RESULT_OK, enterPin(pinRequest, "4711"));
		assertNotNull(nextStarted(main, Settings.class));
	}

	@Test
	public void menuOpensSettingsWithoutPinWhenOff() {
		prefs.edit().putBoolean("PREF_PIN_CHK_SETTINGS_BOX", false).commit();
		SwanMobile main = launch();
		shadowOf(main).clickMenuItem(R.id.settings_menu_item);
		assertNotNull(nextStarted(main, Settings.class));
	}

	@Test
	public void menuOpensAboutWithVersionAndLicence() {
		SwanMobile main = launch();
		shadowOf(main).clickMenuItem(R.id.about_menu_item);
		Intent i = nextStarted(main, About.class);
		About about = Robolectric.buildActivity(About.class, i).setup().get();

		assertEquals("3.7.0001", ((TextView) about.findViewById(R.id.about_version_text)).getText().toString());
		// the app's own licence is not granted here
		assertEquals(main.getString(R.string.about_license_text1),
				((TextView) about.findViewById(R.id.about_license_text)).getText().toString());
		assertEquals(main.getString(R.string.about_ct_disconnected),
				((TextView) about.findViewById(R.id.about_ct_text)).getText().toString());
	}

	@Test
	public void menuExitFinishes() {
		SwanMobile main = launch();
		shadowOf(main).clickMenuItem(R.id.exit_menu_item);
		Intent pinRequest = nextStarted(main, PIN.class);
		// only the configured PIN lets the user out, not the fixed service PIN
		shadowOf(main).receiveResult(pinRequest, Activity.RESULT_OK, enterPin(pinRequest, SwanMobile.STATIC_PIN_CODE));
		assertFalse(main.isFinishing());
		shadowOf(main).clickMenuItem(R.id.exit_menu_item);
		pinRequest = nextStarted(main, PIN.class);
		shadowOf(main).receiveResult(pinRequest, Activity.RESULT_OK, enterPin(pinRequest, "1234"));
		assertTrue(main.isFinishing());

		prefs.edit().putBoolean("PREF_PIN_CHK_EXIT_BOX", false).commit();
		// the first instance is finishing; a new one is the task root again
		SwanMobile second = launch();
		shadowOf(second).clickMenuItem(R.id.exit_menu_item);
		assertTrue(second.isFinishing());
	}

	@Test
	public void bootStartsStartupServiceOnlyWhenAutostartOn() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

		new Start_SwanMobile().onReceive(app, boot);
		Intent svc = shadowOf(app).getNextStartedService();
		assertEquals(Start_SwanMobile_Service.class.getName(), svc.getComponent().getClassName());
		assertTrue(svc.getBooleanExtra("startContext", false));

		prefs.edit().putBoolean("PREF_AUTOSTART_CHK_BOX", false).commit();
		new Start_SwanMobile().onReceive(app, boot);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void settingsShowsPreferences() {
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		PreferenceScreen screen = s.getPreferenceScreen();
		for (String key : new String[] { "PREF_AUTOSTART_CHK_BOX", Settings.PREF_PIN_CHK_BOX,
				Settings.PREF_PIN_CHK_SETTINGS_BOX, Settings.PREF_CTLINK_IPADDRESS, Settings.PREF_CTLINK_PORT,
				Settings.PREF_OWN_PHONE, Settings.PREF_CTLINK_UPDATE, Settings.PREF_LOG_ENABLED_CHK_BOX })
			assertNotNull(key, screen.findPreference(key));
		// the PIN itself is never shown
		assertNull(screen.findPreference(Settings.PREF_PIN_SETTINGS));
		assertFalse(s.isFinishing());
	}
}
