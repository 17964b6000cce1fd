package com.dravavia.ctlink.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import stubs.AlarmServerStub;

/** ctClient against the alarm-server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ctClientTest {

	private AlarmServerStub stub;
	private ctClient client;
	private final Events events = new Events();

	static class Events implements IctClientListener {
		final List<ctClientMessage> data = new Vector<ctClientMessage>();
		int connected, disconnected, alive, udpReady;
		public void onDataReceived(ctClientMessage msg) { data.add(msg); }
		public void onConnected(String host) { connected++; }
		public void onDisconnected(String host) { disconnected++; }
		public void onUDPAliveReadyToSend() { udpReady++; }
		public void onAliveResponse() { alive++; }
		public void onConnectionChange(String host, String event, Integer statusCode) { }
		public void onLogMessage(String level, String module, String logMessage) { }
	}

	@Before
	public void setUp() throws Exception {
		stub = new AlarmServerStub(0, 0, Collections.<String>emptyList());
		stub.start();
		client = Robolectric.buildService(ctClient.class).create().get();
		client.addctClientEventListener(events);
		client.setClientType((short) 525);
		client.setIP_Remote_Port(stub.getPort());
		client.setUDP_Remote_Port(stub.getUdpPort());
		client.setConnectRetry(-1);
	}

	@After
	public void tearDown() {
		client.onDestroy();
		stub.stop();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static ctClientMessage message(short subtype, boolean ack, int retry, Object... strings) {
		ctClientMessage m = new ctClientMessage();
		ctClientMessage.Element<Short> cid = m.new Element<Short>();
		cid.Type = 4; cid.Data.add((short) 77);
		m.addItem(cid);
		for (Object s : strings) {
			ctClientMessage.Element<String> e = m.new Element<String>();
			e.Type = 10; e.Data.add((String) s);
			m.addItem(e);
		}
		m.setType((short) 525); m.setSType(subtype);
		m.setAckFlag(ack); m.setRetry(retry); m.setRetryTimeOut(1);
		m.setTagID((short) 77); m.setTagSource((byte) 1); m.setTagDestination((byte) 0);
		return m;
	}

	@Test
	public void connectsRegistersKeepsAliveAndExchangesPackets() throws Exception {
		client.setRegistration(new int[][] { {525}, {5001} });
		client.setctServerAliveTick(1);
		client.setUDPKeepAliveTick(1);
		client.Connect("127.0.0.1");
		waitFor(() -> events.connected == 1 && stub.registrations() == 1);
		assertEquals("127.0.0.1", client.getLocalIP());
		waitFor(() -> events.alive >= 1 && events.udpReady >= 1);

		stub.send("alarm id=42;name=Ann Smith;unit=0699");
		waitFor(() -> events.data.size() == 1);
		ctClientMessage alarm = events.data.get(0);
		assertEquals(5001, alarm.getSType());
		assertEquals(AlarmServerStub.SERVER_TAG, alarm.getTagSource());
		assertEquals(11, alarm.getNumberOfElements(alarm.getPayload()));
		assertEquals("0699", alarm.getElement(alarm.getPayload(), 1).Data.get(0));
		assertEquals(42, alarm.getElement(alarm.getPayload(), 3).Data.get(0));
		assertEquals("Ann Smith", alarm.getElement(alarm.getPayload(), 6).Data.get(0));

		client.sendData(message((short) 100, false, 0, "0699"));
		waitFor(() -> stub.received((short) 100).size() == 1);
		ctClientMessage got = stub.received((short) 100).get(0);
		assertEquals("0699", got.getElement(got.getPayload(), 1).Data.get(0));
		waitFor(() -> client.getPacketOutList().isEmpty());

		client.sendUDPAlive(new byte[] {'0', '6', '9', '9', 5, 0, 0, 0});
		waitFor(() -> stub.udpReceived().contains("0699#5"));
	}

	@Test
	public void reconnectsWhenTheServerComesBack() throws Exception {
		client.Connect("127.0.0.1");
		waitFor(() -> events.connected == 1);
		int port = stub.getPort();
		stub.stop();
		waitFor(() -> events.disconnected == 1);
		stub = new AlarmServerStub(port, 0, Collections.<String>emptyList());
		stub.start();
		waitFor(() -> events.connected == 2 && stub.registrations() == 1);
	}

	@Test
	public void unansweredAliveDropsTheLink() throws Exception {
		// a server that accepts but never answers
		try (ServerSocket mute = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			client.setIP_Remote_Port(mute.getLocalPort());
			client.setctServerAliveTick(1);
			client.Connect("127.0.0.1");
			Socket s = mute.accept();
			waitFor(() -> events.connected == 1);
			waitFor(() -> events.disconnected == 1);
			s.close();
		}
	}

	@Test
	public void malformedPacketDropsTheLink() throws Exception {
		try (ServerSocket raw = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			client.setIP_Remote_Port(raw.getLocalPort());
			client.Connect("127.0.0.1");
			Socket s = raw.accept();
			waitFor(() -> events.connected == 1);
			OutputStream out = s.getOutputStream();
			out.write(new byte[] {5, 0, 1, 2, 3, 4, 5}); // length 5 is shorter than a header
			out.flush();
			waitFor(() -> events.disconnected == 1);
			assertTrue(events.data.isEmpty());
			s.close();
		}
	}

	@Test
	public void unacknowledgedPacketIsResentThenDropped() throws Exception {
		stub.setAck(false);
		client.Connect("127.0.0.1");
		waitFor(() -> events.connected == 1);
		client.sendData(message((short) 201, true, 2, "0699"));
		waitFor(() -> stub.received((short) 201).size() == 1);
		// each retry timeout (1 s on the main looper) sends it again; the last one drops it
		for (int sent = 2; sent <= 3; sent++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			final int n = sent;
			waitFor(() -> stub.received((short) 201).size() == n);
		}
		waitFor(() -> client.getPacketOutList().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Thread.sleep(300);
		assertEquals(3, stub.received((short) 201).size());
	}

	@Test
	public void onlyTheHeadPacketIsTimedUntilItIsAcknowledged() throws Exception {
		stub.setAck(false);
		client.Connect("127.0.0.1");
		waitFor(() -> events.connected == 1);
		ctClientMessage first = message((short) 201, true, -1, "0699");
		client.sendData(first);
		client.sendData(message((short) 202, true, -1, "0699"));
		waitFor(() -> stub.received((short) 201).size() == 1);
		Thread.sleep(300);
		assertEquals(0, stub.received((short) 202).size());
		// the listener's ack handling: stop and drop the head, the next one goes out
		first.stopTimer();
		client.getPacketOutList().remove(first);
		waitFor(() -> stub.received((short) 202).size() == 1);
	}
}
