package com.renraro.swanmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import QuabeTix.DataEventListener;
import QuabeTix.UdpControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Issue 3, "Syslog from the app": LogService builds its line, Udpport's licence check refuses; behind it UdpControl delivers. */
@RunWith(RobolectricTestRunner.class)
public class LogSyslogTest {

	private static final Pattern LINE = Pattern.compile(
			"(<\\d+>)([A-Z][a-z]{2} \\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} \\d{4}) \\+4912 Syslog: (\\d{4})-(.*)");

	@After
	public void logOff() {
		LogService.getInstance().updateSettings(new boolean[7]);
	}

	private static long refusals() {
		return ShadowLog.getLogsForTag("SwanMobile").stream()
				.filter(l -> l.msg.startsWith("TelteTix UDP error in LogService") && l.msg.contains("code: N")).count();
	}

	/** Logs one message and returns the line LogService built for it, once Udpport.send has refused it. */
	private static String logAndRead(String type, String text, long refusedBefore) throws Exception {
		Field f = LogService.class.getDeclaredField("udpText");
		f.setAccessible(true);
		long before = System.currentTimeMillis();
		LogService.getInstance().writeToLog(type, "Syslog", text);
		for (int i = 0; i < 250 && refusals() == refusedBefore; i++)
			Thread.sleep(20);
		assertEquals(refusedBefore + 1, refusals());
		String line = (String) f.get(LogService.getInstance());
		Matcher m = LINE.matcher(line);
		assertTrue(line, m.matches());
		long at = new SimpleDateFormat("MMM dd HH:mm:ss.SSS yyyy", Locale.US).parse(m.group(2)).getTime();
		assertTrue(line, at >= before && at <= System.currentTimeMillis());
		assertEquals(text, m.group(4));
		return line;
	}

	@Test
	public void syslogLineIsRefusedByUdpportAndArrivesThroughUdpControl() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		DatagramSocket listener = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		listener.setSoTimeout(300);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("settings_log_global_enabled", true).putBoolean("settings_syslog_enabled", true)
				.putString("settings_syslog_ipadress", "127.0.0.1").putInt("settings_syslog_port", listener.getLocalPort())
				.putString("settings_unit_phone", "+4912").commit();
		LogService.getInstance().LogServiceSetContext(app);
		assertTrue(LogService.LOG_SYSLOG);

		long refused = refusals();
		String debug = logAndRead("DEBUG", "first line", refused);
		String error = logAndRead("ERROR", "second line", refused + 1);
		assertTrue(debug, debug.startsWith("<15>") && debug.contains(" Syslog: 0001-"));
		assertTrue(error, error.startsWith("<11>") && error.contains(" Syslog: 0002-"));
		DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
		try {
			listener.receive(p);
			fail("Udpport.send is refused, nothing may arrive");
		} catch (SocketTimeoutException expected) {
		}

		// Behind the check: the engine with its own listener, joined as Udpport joins it.
		DataEventListener own = new DataEventListener() {
			public void fireDataIn(byte[] data, String host, int port) { }
			public void fireError(int code, String description) { }
		};
		UdpControl control = new UdpControl(own, own);
		try {
			control.setLocalPort(0);
			control.setRemoteHost(prefs.getString("settings_syslog_ipadress", "127.0.0.1"));
			control.setRemotePort(prefs.getInt("settings_syslog_port", 514));
			control.setActive(true);
			control.send(error.getBytes());
			listener.setSoTimeout(3000);
			listener.receive(p);
			assertArrayEquals(error.getBytes(), Arrays.copyOf(p.getData(), p.getLength()));
		} finally {
			control.setActive(false);
			listener.close();
		}
	}
}
