/*
 * STAND-IN for the alarm server, which can't be had here. A small ctLink server on 127.0.0.1
 * that speaks the protocol as ctHeader and ctClientMessage define it: it accepts the app's
 * registration, answers alive requests, acknowledges the app's packets and prints everything the
 * app sends (TCP packets and UDP keep-alives). It sends the app setup, alarms, group updates,
 * contact-person responses and archived-alarm pages built from input lines:
 *
 *   alarm    id=1;type=1;time=0;cin=C1;name=Ann Smith;address=Main St 1;phone=0611;details=Fall;flags=0
 *   setup    sound=10;ccode=31;pcode=0;system=0612;cphone=0613;csvphone=0614;pin=1234;battwarn=20;
 *            battlow=10;alive=0;keepalive=0;crypto=0;location=0;extrabutton=0;voip=0;sipuser=;
 *            sippass=;sipdomain=;sipproxy=;nativealive=25
 *   group    type=1;my=Day:Ann/0611+Bob/0612,Night;not=Weekend:Carl/0613
 *   contact  group=Day;status=1;contact=Ann
 *   archived page=1;maxpage=1;alarms=1/Ann/Main St 1/0611/Fall/0612+2/Bob/High St 2/0615/Call/0612
 *   status
 *
 * "alarm" and "status" (phone status request) lines are sent when the app has connected and
 * registered; "setup", "group", "contact" and "archived" answer the app's setup, group-update,
 * contact-person and archived-alarm notifications. Lines typed on stdin are sent at once. It never
 * sends the app a licence.
 *
 *   java -cp target/classes:target/test-classes:<android-all jar> stubs.AlarmServerStub [port] [file] [udpport]
 *
 * (port 8888, UDP port 7777 by default; stubs/alarm-server.txt is an example file; lines starting
 * with # are skipped.)
 */
package stubs;

import android.os.Looper;

import com.dravavia.ctlink.client.ctClient;
import com.dravavia.ctlink.client.ctClientMessage;
import com.dravavia.ctlink.client.ctHeader;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlarmServerStub {

	public static final short CLIENT_TYPE = 525;
	public static final short ALARMRESPONSE = 1, ARCHIVEDALARM = 2, GROUPUPDATE = 3, CONTACTPERSON = 4,
			RAISEALARM = 5, CONNECT = 100, SETUP = 200, ALIVE = 201, PHONESTATUS = 202, BATTERYSTATUS = 203,
			NFCDISCOVERED = 300, ALARMREQUEST = 5001, ARCHIVEDALARMRESPONSE = 5002, GROUPUPDATERESPONSE = 5003,
			CONTACTPERSONRESPONSE = 5004, SETUPRESPONSE = 5200, PHONESTATUSREQUEST = 5202,
			ACK_CLIENT_TO_SERVER = 10000, ACK_SERVER_TO_CLIENT = 10001;
	/** Tag source of the packets this server sends. */
	public static final byte SERVER_TAG = 7;

	private final int port;
	private final int udpPort;
	private final List<String> lines;
	private ServerSocket server;
	private DatagramSocket udp;
	private volatile Socket client;
	private volatile boolean running;
	private volatile boolean ack = true;
	private volatile String unit = "";
	private short commandID;
	private final List<ctClientMessage> received = new ArrayList<ctClientMessage>();
	private final List<String> udpReceived = new ArrayList<String>();
	private int registrations;
	private int alives;

	/** Port 0 takes a free port (see getPort, getUdpPort). */
	public AlarmServerStub(int port, int udpPort, List<String> lines) {
		this.port = port;
		this.udpPort = udpPort;
		this.lines = new ArrayList<String>(lines);
	}

	public void start() throws IOException {
		running = true;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), udpPort));
		thread("accept", new Runnable() { public void run() { acceptLoop(); } });
		thread("udp", new Runnable() { public void run() { udpLoop(); } });
		print("listening on 127.0.0.1:" + getPort() + ", UDP " + getUdpPort());
	}

	public void stop() {
		running = false;
		try { server.close(); } catch (IOException e) { }
		udp.close();
		Socket c = client;
		if (c != null) try { c.close(); } catch (IOException e) { }
		client = null;
	}

	public int getPort() { return server.getLocalPort(); }
	public int getUdpPort() { return udp.getLocalPort(); }
	/** false: the app's packets are not acknowledged, so the app resends them. */
	public void setAck(boolean value) { ack = value; }
	public synchronized int registrations() { return registrations; }
	public synchronized int alives() { return alives; }
	public synchronized List<String> udpReceived() { return new ArrayList<String>(udpReceived); }

	/** The app's packets of this subtype, oldest first. */
	public synchronized List<ctClientMessage> received(short subtype) {
		List<ctClientMessage> list = new ArrayList<ctClientMessage>();
		for (ctClientMessage m : received) if (m.getSType() == subtype) list.add(m);
		return list;
	}

	/** Sends one input line to the connected app now. */
	public void send(String line) throws IOException {
		String kind = line.trim().split("\\s+", 2)[0];
		Map<String, String> kv = values(line);
		ctClientMessage m = new ctClientMessage();
		short subtype;
		add(m, 4, nextCommandID());
		// the app reads the unit here; in the contact-person response it reads the group here
		add(m, 10, kind.equals("contact") ? kv.getOrDefault("group", "") : kv.getOrDefault("unit", unit));
		switch (kind) {
			case "alarm":
				subtype = ALARMREQUEST;
				add(m, 10, kv.getOrDefault("cin", ""));
				add(m, 7, num(kv, "id", 1));
				add(m, 7, num(kv, "type", 1));
				add(m, 7, num(kv, "time", 0));
				add(m, 10, kv.getOrDefault("name", ""));
				add(m, 10, kv.getOrDefault("address", ""));
				add(m, 10, kv.getOrDefault("phone", ""));
				add(m, 10, kv.getOrDefault("details", ""));
				add(m, 7, num(kv, "flags", 0));
				break;
			case "setup":
				subtype = SETUPRESPONSE;
				add(m, 7, num(kv, "sound", 10));
				for (String k : new String[] {"ccode", "pcode", "system", "cphone", "csvphone", "pin"})
					add(m, 10, kv.getOrDefault(k, ""));
				for (String k : new String[] {"battwarn", "battlow", "alive", "keepalive", "crypto", "location", "extrabutton", "voip"})
					add(m, 7, num(kv, k, 0));
				for (String k : new String[] {"sipuser", "sippass", "sipdomain", "sipproxy"})
					add(m, 10, kv.getOrDefault(k, ""));
				if (kv.containsKey("nativealive"))
					add(m, 7, num(kv, "nativealive", 25));
				break;
			case "group": {
				subtype = GROUPUPDATERESPONSE;
				int type = num(kv, "type", 1);
				add(m, 7, type);
				groups(m, kv.getOrDefault("my", ""), type);
				groups(m, kv.getOrDefault("not", ""), type);
				break;
			}
			case "contact":
				subtype = CONTACTPERSONRESPONSE;
				add(m, 1, (byte) num(kv, "status", 0));
				add(m, 10, kv.getOrDefault("contact", ""));
				break;
			case "archived": {
				// no reader in the app yet: page, page count, alarm count, then per alarm the six
				// Archived_Data strings (ID, name, address, phone, info, phone that acknowledged)
				subtype = ARCHIVEDALARMRESPONSE;
				add(m, 7, num(kv, "page", 1));
				add(m, 7, num(kv, "maxpage", 1));
				String[] alarms = kv.getOrDefault("alarms", "").isEmpty() ? new String[0] : kv.get("alarms").split("\\+");
				add(m, 7, alarms.length);
				for (String a : alarms) {
					String[] f = Arrays.copyOf(a.split("/", -1), 6);
					for (String s : f) add(m, 10, s == null ? "" : s);
				}
				break;
			}
			case "status":
				subtype = PHONESTATUSREQUEST;
				break;
			default:
				print("unknown line: " + line);
				return;
		}
		sendPacket(CLIENT_TYPE, subtype, (byte) 1, m);
		print("-> " + name(subtype) + " " + elements(m));
	}

	// SERVER

	private void acceptLoop() {
		while (running) {
			try {
				final Socket s = server.accept();
				Socket old = client;
				if (old != null) try { old.close(); } catch (IOException e) { }
				client = s;
				print("app connected from " + s.getRemoteSocketAddress());
				thread("client", new Runnable() { public void run() { clientLoop(s); } });
			} catch (IOException e) {
				if (running) print("accept failed: " + e.getMessage());
			}
		}
	}

	private void clientLoop(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				int b0 = in.readUnsignedByte();
				int b1 = in.readUnsignedByte();
				int length = b0 | (b1 << 8);
				byte[] rest = new byte[length];
				in.readFully(rest);
				byte[] hdr = new byte[ctHeader.HEADER_LENGHT];
				hdr[0] = (byte) b0;
				hdr[1] = (byte) b1;
				System.arraycopy(rest, 0, hdr, 2, hdr.length - 2);
				ctHeader header = new ctHeader();
				header.parseHeader(hdr);
				ctClientMessage m = new ctClientMessage();
				m.setHeader(hdr);
				m.setPayload(Arrays.copyOfRange(rest, hdr.length - 2, rest.length));
				m.setType(header.getType());
				m.setSType(header.getSType());
				m.setTagSource(header.getTagSource());
				m.setTagDestination(header.getTagDestination());
				handle(m);
			}
		} catch (IOException e) {
			print("app gone: " + (e.getMessage() == null ? "closed" : e.getMessage()));
		}
	}

	private void handle(ctClientMessage m) throws IOException {
		byte[] p = m.getPayload();
		if (m.getType() == ctClient.CTLINK_SYSTEM_TYPE) {
			if (m.getSType() == ctClient.CTLINK_REGISTRATION_SUBTYPE) {
				synchronized (this) { registrations++; }
				print("<- registration " + elements(m));
			} else if (m.getSType() == ctClient.CTLINK_ALIVE_REQUEST_SUBTYPE) {
				synchronized (this) { alives++; }
				sendPacket(ctClient.CTLINK_SYSTEM_TYPE, ctClient.CTLINK_ALIVE_RESPONSE_SUBTYPE, (byte) 0, new ctClientMessage());
			}
			return;
		}
		synchronized (this) { received.add(m); }
		print("<- " + name(m.getSType()) + " tag " + m.getTagDestination() + " " + elements(m));
		if (m.getType() != CLIENT_TYPE || m.getSType() == ACK_CLIENT_TO_SERVER) return;
		ctClientMessage.Element<?> cid = m.getElement(p, 0);
		ctClientMessage.Element<?> uid = m.getElement(p, 1);
		if (m.getSType() == CONNECT && uid != null && uid.Type == 10) unit = (String) uid.Data.get(0);
		if (ack && cid != null && cid.Type == 4) {
			ctClientMessage a = new ctClientMessage();
			add(a, 4, cid.Data.get(0));
			add(a, 10, unit);
			add(a, 4, (short) 0);
			sendPacket(CLIENT_TYPE, ACK_SERVER_TO_CLIENT, m.getTagSource(), a);
		}
		switch (m.getSType()) {
			case CONNECT: answer("alarm", null); answer("status", null); break;
			case SETUP: answer("setup", null); break;
			case GROUPUPDATE: answer("group", null); break;
			case CONTACTPERSON: answer("contact", null); break;
			case ARCHIVEDALARM: {
				ctClientMessage.Element<?> page = m.getElement(p, 3);
				answer("archived", page == null ? null : String.valueOf(page.Data.get(0)));
				break;
			}
			default: break;
		}
	}

	/** Sends the input lines of this kind (archived: of this page). */
	private void answer(String kind, String page) throws IOException {
		for (String line : lines) {
			if (!line.trim().split("\\s+", 2)[0].equals(kind)) continue;
			if (page != null && !values(line).getOrDefault("page", "1").equals(page)) continue;
			send(line);
		}
	}

	private void udpLoop() {
		byte[] buf = new byte[512];
		while (running) {
			try {
				DatagramPacket d = new DatagramPacket(buf, buf.length);
				udp.receive(d);
				int n = d.getLength();
				// the app's keep-alive: unit ID, then the count in 4 little-endian bytes
				String text = n < 4 ? "" : new String(buf, 0, n - 4, StandardCharsets.ISO_8859_1);
				int count = n < 4 ? 0 : (buf[n - 4] & 0xFF) | (buf[n - 3] & 0xFF) << 8 | (buf[n - 2] & 0xFF) << 16 | (buf[n - 1] & 0xFF) << 24;
				synchronized (this) { udpReceived.add(text + "#" + count); }
				print("<- UDP keep-alive " + text + " #" + count);
			} catch (IOException e) {
				if (running) print("UDP receive failed: " + e.getMessage());
			}
		}
	}

	private void sendPacket(short type, short subtype, byte tagDestination, ctClientMessage m) throws IOException {
		byte[] payload = m.getPayload();
		ctHeader h = new ctHeader();
		h.setPayloadLength((short) payload.length);
		h.setType(type);
		h.setSType(subtype);
		h.setTagSource(SERVER_TAG);
		h.setTagDestination(tagDestination);
		byte[] hdr = h.getHeader();
		byte[] packet = Arrays.copyOf(hdr, hdr.length + payload.length);
		System.arraycopy(payload, 0, packet, hdr.length, payload.length);
		Socket c = client;
		if (c == null) throw new IOException("no app connected");
		synchronized (c) {
			OutputStream out = c.getOutputStream();
			out.write(packet);
			out.flush();
		}
	}

	// HELPERS

	private synchronized short nextCommandID() { return ++commandID; }

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void add(ctClientMessage m, int type, Object value) {
		ctClientMessage.Element e = m.new Element();
		e.Type = (byte) type;
		e.Data.add(value);
		m.addItem(e);
	}

	/** name:member+member,name... ; a member is name/phone, or only the phone when type is 0. */
	private static void groups(ctClientMessage m, String spec, int type) {
		String[] groups = spec.isEmpty() ? new String[0] : spec.split(",");
		add(m, 7, groups.length);
		for (String g : groups) {
			String[] nm = g.split(":", 2);
			String[] members = nm.length < 2 || nm[1].isEmpty() ? new String[0] : nm[1].split("\\+");
			add(m, 10, nm[0]);
			add(m, 7, members.length);
			for (String member : members) {
				String[] np = member.split("/", 2);
				if (type != 0) add(m, 10, np[0]);
				add(m, 10, np.length > 1 ? np[1] : np[0]);
			}
		}
	}

	private static Map<String, String> values(String line) {
		Map<String, String> kv = new LinkedHashMap<String, String>();
		String[] parts = line.trim().split("\\s+", 2);
		if (parts.length < 2) return kv;
		for (String pair : parts[1].split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0) kv.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
		}
		return kv;
	}

	private static int num(Map<String, String> kv, String key, int def) {
		String v = kv.get(key);
		return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
	}

	private static String elements(ctClientMessage m) {
		StringBuilder sb = new StringBuilder("[");
		byte[] p = m.getPayload();
		int n = m.getNumberOfElements(p);
		for (int i = 0; i < n; i++) {
			ctClientMessage.Element<?> e = m.getElement(p, i);
			if (i > 0) sb.append(", ");
			if (e == null) { sb.append("?"); continue; }
			Object v = e.Data == null || e.Data.isEmpty() ? "" : e.Data.get(0);
			if (v instanceof int[]) v = Arrays.toString((int[]) v);
			else if (v instanceof short[]) v = Arrays.toString((short[]) v);
			else if (v instanceof byte[]) v = Arrays.toString((byte[]) v);
			else if (v instanceof String) v = "'" + v + "'";
			sb.append(v);
		}
		return sb.append("]").toString();
	}

	private static String name(short subtype) {
		switch (subtype) {
			case ALARMRESPONSE: return "ALARM RESPONSE";
			case ARCHIVEDALARM: return "ARCHIVED ALARM REQUEST";
			case GROUPUPDATE: return "GROUP UPDATE";
			case CONTACTPERSON: return "CONTACT PERSON";
			case RAISEALARM: return "RAISE ALARM";
			case CONNECT: return "CONNECT";
			case SETUP: return "SETUP REQUEST";
			case ALIVE: return "ALIVE";
			case PHONESTATUS: return "PHONE STATUS";
			case BATTERYSTATUS: return "BATTERY STATUS";
			case NFCDISCOVERED: return "NFC DISCOVERED";
			case ALARMREQUEST: return "ALARM";
			case ARCHIVEDALARMRESPONSE: return "ARCHIVED ALARMS";
			case GROUPUPDATERESPONSE: return "GROUPS";
			case CONTACTPERSONRESPONSE: return "CONTACT PERSON RESPONSE";
			case SETUPRESPONSE: return "SETUP";
			case PHONESTATUSREQUEST: return "PHONE STATUS REQUEST";
			case ACK_CLIENT_TO_SERVER: return "ACK";
			case ACK_SERVER_TO_CLIENT: return "ACK";
			default: return "subtype " + subtype;
		}
	}

	private static void print(String text) {
		System.out.println("[alarm-server stub] " + text);
	}

	private static void thread(String name, Runnable r) {
		Thread t = new Thread(r, "AlarmServerStub " + name);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Outside Android there is no main Looper, and ctClientMessage makes a Handler on it; a bare
	 * Looper object (never run: this server starts no message timers) stands in for it.
	 */
	private static void mainLooperForPlainJava() throws Exception {
		if (Looper.getMainLooper() != null) return;
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		Object looper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, Looper.class);
		Field main = Looper.class.getDeclaredField("sMainLooper");
		main.setAccessible(true);
		main.set(null, looper);
	}

	public static void main(String[] args) throws Exception {
		mainLooperForPlainJava();
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
		List<String> lines = new ArrayList<String>();
		if (args.length > 1)
			for (String l : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8))
				if (!l.trim().isEmpty() && !l.trim().startsWith("#")) lines.add(l);
		int udpPort = args.length > 2 ? Integer.parseInt(args[2]) : 7777;
		AlarmServerStub stub = new AlarmServerStub(port, udpPort, lines);
		stub.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().isEmpty()) continue;
			try { stub.send(line); } catch (Exception e) { print("not sent: " + e.getMessage()); }
		}
		Thread.currentThread().join();
	}
}
