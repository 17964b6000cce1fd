package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Websocket job behind the licence check: WebSocketClient (Websocket's engine) with its own listener, against a small echo peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpWebsocketTest {
  static class Listener implements ClientEventListener {
    final List<String> events = new ArrayList<String>();
    public void fireError(int code, String m) { add("error " + code + " " + m); }
    public void fireSetCookie(String c, String v, String e, String p, String d, boolean s) { }
    public void fireHeader(String f, String v) { }
    public void fireReadyToSend() { }
    public void fireLog(int l, String m, String t) { }
    public void fireConnectionStatus(String e, int code, String d) { }
    public void fireDisconnected(int code, String d) { add("disconnected " + code); }
    public void fireConnected(int code, String d) { add("connected " + code); }
    public void fireDataIn(int opcode, byte[] data, boolean eol) { add("data " + opcode + " " + new String(data, java.nio.charset.StandardCharsets.ISO_8859_1) + " " + eol); }
    public void fireRedirect(String l, boolean[] a) { }
    public void fireSSLServerAuthentication(byte[] c, String s, String i, String st, boolean[] a) { }
    public void fireSSLStatus(String m) { }
    synchronized void add(String e) { events.add(e); }
    synchronized boolean has(String e) { return events.contains(e); }
  }

  private ServerSocket server;
  private final List<String> seen = new ArrayList<String>();

  /** Answers the upgrade, then echoes text and binary frames, answers a ping with a pong and a close with a close. */
  private void peer(Socket s) throws Exception {
    DataInputStream in = new DataInputStream(s.getInputStream());
    OutputStream out = s.getOutputStream();
    StringBuilder head = new StringBuilder();
    while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
    String key = head.toString().replaceAll("(?s).*Sec-WebSocket-Key: *([^\r]*)\r.*", "$1");
    String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("ISO-8859-1")));
    out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes("ISO-8859-1"));
    out.flush();
    while (true) {
      int b0 = in.read();
      if (b0 < 0) return;
      int b1 = in.read();
      long len = b1 & 0x7f;
      if (len == 126) len = in.readUnsignedShort();
      else if (len == 127) len = in.readLong();
      byte[] mask = new byte[4];
      if ((b1 & 0x80) != 0) in.readFully(mask);
      byte[] payload = new byte[(int) len];
      in.readFully(payload);
      for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
      int opcode = b0 & 0x0f;
      synchronized (seen) { seen.add(opcode + " " + ((b1 & 0x80) != 0 ? "masked" : "plain")); }
      int reply = opcode == 9 ? 10 : opcode;
      ByteArrayOutputStream frame = new ByteArrayOutputStream();
      frame.write(0x80 | reply);
      frame.write(payload.length);
      frame.write(payload);
      out.write(frame.toByteArray());
      out.flush();
      if (opcode == 8) { s.close(); return; }
    }
  }

  @Before
  public void start() throws Exception {
    server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    Thread t = new Thread(() -> {
      try (Socket s = server.accept()) { peer(s); } catch (Exception e) { }
    });
    t.setDaemon(true);
    t.start();
  }

  @After
  public void stop() throws Exception {
    server.close();
  }

  private static void await(WebSocketClient engine, Listener l, String event) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!l.has(event) && System.currentTimeMillis() < end) engine.pause();
    assertTrue(l.events.toString(), l.has(event));
  }

  @Test
  public void wrapperRefusesWithoutLicence() {
    try {
      new teltetix.Websocket().connect("ws://127.0.0.1:" + server.getLocalPort() + "/echo");
      fail("the licence check must refuse");
    } catch (teltetix.TelteTixException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("code: N"));
    }
  }

  @Test
  public void handshakeThenFramesAreEchoedPingedAndClosed() throws Exception {
    WebSocketClient[] ws = new WebSocketClient[1];
    Listener l = new Listener() {   // sends from inside its connected event
      public void fireConnected(int code, String d) { super.fireConnected(code, d); ws[0].sendText("hello peer"); }
    };
    WebSocketClient engine = ws[0] = new WebSocketClient(l, l);
    engine.setTimeout(10);
    engine.connect("ws://127.0.0.1:" + server.getLocalPort() + "/echo");
    assertTrue(l.events.toString(), l.has("connected 0") && engine.isConnected());
    await(engine, l, "data 1 hello peer true");
    engine.sendDataRange(new byte[] { 1, (byte) 0xff, 2 }, 0, 3);   // binary: not UTF-8
    await(engine, l, "data 2 \u0001\u00ff\u0002 true");
    engine.ping();                              // returns on the matching pong
    engine.disconnect();
    assertTrue(l.events.toString(), l.has("disconnected 1000"));
    synchronized (seen) { assertEquals("[1 masked, 2 masked, 9 masked, 8 masked]", seen.toString()); }
  }
}
