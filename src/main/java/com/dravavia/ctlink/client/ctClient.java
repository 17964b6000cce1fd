package com.dravavia.ctlink.client;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * ctLink client service: keeps one TCP connection to the server, frames every packet as a
 * ctHeader followed by the ctClientMessage payload, reads the server's packets and raises the
 * IctClientListener events on the main thread. Packets wait in the packet-out list until they
 * are sent and, when an acknowledge is required, until the listener removes them on the ack.
 * The connection itself is kept by the ctLink system packets (type 0): registration after each
 * connect, and an alive request every ctServerAliveTick seconds that the server answers.
 */
public class ctClient extends Service
{
	// ctLink system packets (header type 0)
	public static final short CTLINK_SYSTEM_TYPE = 0;
	public static final short CTLINK_REGISTRATION_SUBTYPE = 1;
	public static final short CTLINK_ALIVE_REQUEST_SUBTYPE = 2;
	public static final short CTLINK_ALIVE_RESPONSE_SUBTYPE = 3;

	private static final String MODULE = "ctClient";
	private static final String DEFAULT_HOST = "127.0.0.1";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final long RECONNECT_DELAY = 3000L;
	private static final long SEND_TICK = 100L;

	private final IBinder binder = new ctClientBinder();
	private final Vector<IctClientListener> listeners = new Vector<IctClientListener>();
	private final Vector<ctClientMessage> mPacketOutList = new Vector<ctClientMessage>();
	private final Handler hMain = new Handler(Looper.getMainLooper());
	private final Object writeLock = new Object();

	private Timer tTimer;
	private TimerTask tConnect;
	private TimerTask tSend;
	private TimerTask tAlive;
	private TimerTask tUDPAlive;
	private volatile Socket mSocket;
	private DatagramSocket mUDPSocket;
	private boolean mEnableLog;
	private boolean mWanted;
	private volatile boolean mConnected;
	private volatile boolean mAliveOutstanding;
	private short mClientType;
	private int mUDPKeepAliveTick;
	private int mIPPort = 8888;
	private int mUDPPort = 7777;
	private int mConnectRetry;
	private int mRetriesLeft;
	private int mServerAliveTick;
	private int[][] mRegistration = new int[][] { {0}, {0} };
	private String mHost = DEFAULT_HOST;
	private String mLocalIP = "";

	public class ctClientBinder extends Binder {
		public ctClient getService() {
			return ctClient.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		timer();
	}

	@Override
	public void onDestroy() {
		Disconnect();
		synchronized (this) {
			if (tTimer != null) { tTimer.cancel(); tTimer = null; }
			if (mUDPSocket != null) { mUDPSocket.close(); mUDPSocket = null; }
		}
		super.onDestroy();
	}

	public void addctClientEventListener(IctClientListener listener) {
		listeners.add(listener);
	}

	public void delctClientEventListener(IctClientListener listener) {
		listeners.remove(listener);
	}

	public void setEnableLog(boolean enable) {
		mEnableLog = enable;
	}

	public void setClientType(short type) {
		mClientType = type;
	}

	/** Seconds between onUDPAliveReadyToSend events while connected; 0 sends none. */
	public synchronized void setUDPKeepAliveTick(int seconds) {
		mUDPKeepAliveTick = seconds;
		if (mConnected) startUDPAlive();
	}

	public void setIP_Remote_Port(int port) {
		mIPPort = port;
	}

	public void setUDP_Remote_Port(int port) {
		mUDPPort = port;
	}

	/** Connect attempts after a failed or lost connection; -1 keeps trying. */
	public void setConnectRetry(int retries) {
		mConnectRetry = retries;
	}

	/** Seconds between alive requests to the server; an unanswered request drops the link. 0 sends none. */
	public synchronized void setctServerAliveTick(int seconds) {
		mServerAliveTick = seconds;
		if (mConnected) startAlive();
	}

	/** Packet types (first row) and subtypes (second row) this client registers for. */
	public void setRegistration(int[][] registration) {
		mRegistration = registration;
	}

	/** Connects to the host of the last Connect(host), or to the default host. */
	public void Connect() {
		Connect(mHost);
	}

	public synchronized void Connect(String host) {
		mHost = host;
		mWanted = true;
		mRetriesLeft = mConnectRetry;
		if (mSocket == null)
			scheduleConnect(0);
	}

	public void Disconnect() {
		synchronized (this) {
			mWanted = false;
		}
		closeLink(mSocket, "disconnect requested");
	}

	public String getLocalIP() {
		return mLocalIP;
	}

	public Vector<ctClientMessage> getPacketOutList() {
		return mPacketOutList;
	}

	/**
	 * Frames the message (header stamped now) and queues it. A packet that needs no ack is sent
	 * once; one that needs an ack is timed when it is at the head of the list.
	 */
	public void sendData(ctClientMessage message) {
		byte[] payload = message.getPayload();
		ctHeader header = new ctHeader();
		header.setPayloadLength((short) payload.length);
		header.setType(message.getType());
		header.setSType(message.getSType());
		header.setTagSource(message.getTagSource());
		header.setTagDestination(message.getTagDestination());
		Socket s = mSocket;
		if (s != null) {
			header.setIPSource(mLocalIP);
			header.setPortSource((short) s.getLocalPort());
			header.setIPDestination(s.getInetAddress().getHostAddress());
			header.setPortDestination((short) s.getPort());
		}
		byte[] hdr = header.getHeader().clone();
		byte[] packet = new byte[hdr.length + payload.length];
		System.arraycopy(hdr, 0, packet, 0, hdr.length);
		System.arraycopy(payload, 0, packet, hdr.length, payload.length);
		message.setHeader(hdr);
		message.setPacket(packet);
		synchronized (mPacketOutList) {
			mPacketOutList.add(message);
			if (!message.getAckFlag())
				message.startTimer();
		}
		log("DEBUG", "Packet [" + message.getType() + "," + message.getSType() + "] queued");
	}

	/** Sends the keep alive datagram to the server's UDP port. */
	public void sendUDPAlive(final byte[] data) {
		final String host = mHost;
		final int port = mUDPPort;
		timer().schedule(new TimerTask() { public void run() {
			try {
				synchronized (ctClient.this) {
					if (mUDPSocket == null) mUDPSocket = new DatagramSocket();
				}
				mUDPSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
			} catch (Exception e) {
				log("ERROR", "UDP alive not sent: " + e.getMessage());
			}
		}}, 0);
	}

	// CONNECTION

	private synchronized Timer timer() {
		if (tTimer == null) tTimer = new Timer(MODULE, true);
		return tTimer;
	}

	private synchronized void scheduleConnect(long delay) {
		if (tConnect != null) tConnect.cancel();
		tConnect = new TimerTask() { public void run() { doConnect(); } };
		timer().schedule(tConnect, delay);
	}

	private void doConnect() {
		String host;
		synchronized (this) {
			if (!mWanted || mSocket != null) return;
			host = mHost;
		}
		fireConnectionChange(host, "CONNECTING", 0);
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, mIPPort), CONNECT_TIMEOUT);
			s.setTcpNoDelay(true);
			synchronized (this) {
				if (!mWanted) { s.close(); return; }
				mSocket = s;
				mLocalIP = s.getLocalAddress().getHostAddress();
			}
			write(s, systemPacket(CTLINK_REGISTRATION_SUBTYPE, true));
		} catch (IOException e) {
			try { s.close(); } catch (IOException e1) { }
			synchronized (this) { if (mSocket == s) mSocket = null; }
			log("ERROR", "Connect to " + host + ":" + mIPPort + " failed: " + e.getMessage());
			fireConnectionChange(host, "CONNECT_FAILED", 0);
			retry();
			return;
		}
		synchronized (this) {
			mConnected = true;
			mRetriesLeft = mConnectRetry;
			mAliveOutstanding = false;
			startAlive();
			startUDPAlive();
			if (tSend == null) {
				tSend = new TimerTask() { public void run() { sendPackets(); } };
				timer().schedule(tSend, 0, SEND_TICK);
			}
		}
		Thread reader = new Thread(new Runnable() { public void run() { readPackets(s); } }, "ctClient reader");
		reader.setDaemon(true);
		reader.start();
		log("INFO", "Connected to " + host + ":" + mIPPort);
		fireConnectionChange(host, "CONNECTED", 1);
		final String h = host;
		fire(new Event() { void on(IctClientListener l) { l.onConnected(h); } });
	}

	private synchronized void retry() {
		if (!mWanted) return;
		if (mRetriesLeft == 0) {
			mWanted = false;
			log("ERROR", "No connect retries left");
			return;
		}
		if (mRetriesLeft > 0) mRetriesLeft--;
		scheduleConnect(RECONNECT_DELAY);
	}

	/** Closes the given link if it is still the current one, raises onDisconnected and reconnects when wanted. */
	private void closeLink(Socket s, String reason) {
		String host;
		synchronized (this) {
			if (s == null || s != mSocket) return;
			mSocket = null;
			mConnected = false;
			if (tAlive != null) { tAlive.cancel(); tAlive = null; }
			if (tUDPAlive != null) { tUDPAlive.cancel(); tUDPAlive = null; }
			host = mHost;
		}
		try { s.close(); } catch (IOException e) { }
		log("INFO", "Disconnected from " + host + ": " + reason);
		fireConnectionChange(host, "DISCONNECTED", 0);
		final String h = host;
		fire(new Event() { void on(IctClientListener l) { l.onDisconnected(h); } });
		retry();
	}

	private void readPackets(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				int b0 = in.readUnsignedByte();
				int b1 = in.readUnsignedByte();
				int length = b0 | (b1 << 8);
				// the length counts the bytes after the two length bytes: 31 header bytes and the payload
				if (length < ctHeader.HEADER_LENGHT - 2)
					throw new IOException("malformed packet, length " + length);
				byte[] packet = new byte[length + 2];
				packet[0] = (byte) b0;
				packet[1] = (byte) b1;
				in.readFully(packet, 2, length);
				received(packet);
			}
		} catch (IOException e) {
			closeLink(s, e.getMessage() == null ? "connection closed" : e.getMessage());
		}
	}

	private void received(byte[] packet) {
		byte[] hdr = new byte[ctHeader.HEADER_LENGHT];
		byte[] payload = new byte[packet.length - ctHeader.HEADER_LENGHT];
		System.arraycopy(packet, 0, hdr, 0, hdr.length);
		System.arraycopy(packet, hdr.length, payload, 0, payload.length);
		ctHeader header = new ctHeader();
		header.parseHeader(hdr);
		if (header.getType() == CTLINK_SYSTEM_TYPE) {
			if (header.getSType() == CTLINK_ALIVE_RESPONSE_SUBTYPE) {
				mAliveOutstanding = false;
				fire(new Event() { void on(IctClientListener l) { l.onAliveResponse(); } });
			}
			return;
		}
		final ctClientMessage message = new ctClientMessage();
		message.setPacket(packet);
		message.setHeader(hdr);
		message.setPayload(payload);
		if (payload.length > 0) message.setCrypto(payload[0]);
		message.setType(header.getType());
		message.setSType(header.getSType());
		message.setTagSource(header.getTagSource());
		message.setTagDestination(header.getTagDestination());
		log("DEBUG", "Packet [" + header.getType() + "," + header.getSType() + "] received");
		fire(new Event() { void on(IctClientListener l) { l.onDataReceived(message); } });
	}

	// SENDING

	private void sendPackets() {
		Socket s = mSocket;
		if (s == null || !mConnected) return;
		synchronized (mPacketOutList) {
			if (!mPacketOutList.isEmpty() && !mPacketOutList.get(0).getTimerActive())
				mPacketOutList.get(0).startTimer();
			for (int i = 0; i < mPacketOutList.size(); i++) {
				ctClientMessage m = mPacketOutList.get(i);
				if (m.getPacketReadyFlag()) {
					m.setPacketReadyFlag(false);
					try {
						write(s, m.getPacket());
					} catch (IOException e) {
						m.setPacketReadyFlag(true);
						closeLink(s, e.getMessage());
						return;
					}
					log("DEBUG", "Packet [" + m.getType() + "," + m.getSType() + "] sent, tag " + m.getTagID());
					if (m.getRemoveFlag()) {
						m.stopTimer();
						mPacketOutList.remove(i--);
					}
				}
			}
		}
	}

	private void write(Socket s, byte[] packet) throws IOException {
		synchronized (writeLock) {
			OutputStream out = s.getOutputStream();
			out.write(packet);
			out.flush();
		}
	}

	/** A ctLink system packet: the registration carries the client type and the registered types and subtypes. */
	private byte[] systemPacket(short subtype, boolean registration) {
		ctClientMessage message = new ctClientMessage();
		if (registration) {
			ctClientMessage.Element<Short> type = message.new Element<Short>();
			type.Type = 4; type.Data.add(mClientType);
			message.addItem(type);
			for (int row = 0; row < 2; row++) {
				ctClientMessage.Element<int[]> list = message.new Element<int[]>();
				list.Type = 9; list.Data.add(mRegistration[row]);
				message.addItem(list);
			}
		}
		byte[] payload = message.getPayload();
		ctHeader header = new ctHeader();
		header.setPayloadLength((short) payload.length);
		header.setType(CTLINK_SYSTEM_TYPE);
		header.setSType(subtype);
		byte[] hdr = header.getHeader();
		byte[] packet = new byte[hdr.length + payload.length];
		System.arraycopy(hdr, 0, packet, 0, hdr.length);
		System.arraycopy(payload, 0, packet, hdr.length, payload.length);
		return packet;
	}

	private void startAlive() {
		if (tAlive != null) { tAlive.cancel(); tAlive = null; }
		if (mServerAliveTick <= 0) return;
		tAlive = new TimerTask() { public void run() {
			Socket s = mSocket;
			if (mAliveOutstanding) {
				closeLink(s, "no alive response");
				return;
			}
			try {
				mAliveOutstanding = true;
				if (s != null) write(s, systemPacket(CTLINK_ALIVE_REQUEST_SUBTYPE, false));
			} catch (IOException e) {
				closeLink(s, e.getMessage());
			}
		}};
		timer().schedule(tAlive, mServerAliveTick * 1000L, mServerAliveTick * 1000L);
	}

	private void startUDPAlive() {
		if (tUDPAlive != null) { tUDPAlive.cancel(); tUDPAlive = null; }
		if (mUDPKeepAliveTick <= 0) return;
		tUDPAlive = new TimerTask() { public void run() {
			fire(new Event() { void on(IctClientListener l) { l.onUDPAliveReadyToSend(); } });
		}};
		timer().schedule(tUDPAlive, mUDPKeepAliveTick * 1000L, mUDPKeepAliveTick * 1000L);
	}

	// EVENTS (raised on the main thread, as the listeners update the screens)

	private abstract static class Event {
		abstract void on(IctClientListener l);
	}

	private void fire(final Event event) {
		hMain.post(new Runnable() { public void run() {
			for (IctClientListener l : listeners.toArray(new IctClientListener[0]))
				event.on(l);
		}});
	}

	private void fireConnectionChange(final String host, final String what, final int status) {
		fire(new Event() { void on(IctClientListener l) { l.onConnectionChange(host, what, status); } });
	}

	private void log(final String level, final String text) {
		if (mEnableLog)
			fire(new Event() { void on(IctClientListener l) { l.onLogMessage(level, MODULE, text); } });
	}
}
