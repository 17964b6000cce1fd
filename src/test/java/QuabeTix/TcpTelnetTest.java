package QuabeTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The Telnet job behind the licence check: TelnetSession with its own listener against a telnet peer on 127.0.0.1. */
public class TcpTelnetTest {
  private final List<String> options = new ArrayList<String>();
  private final StringBuffer text = new StringBuffer();
  private TelnetSession session;

  private TelnetListener listener() {
    return new TelnetListener() {
      public void fireCommand(int command) { add("command " + command); }
      public void fireConnected(int code, String description) { }
      public void fireConnectionStatus(String event, int code, String description) { }
      public void fireDataIn(byte[] data) { text.append(StringUtil.bytesToString(data)); }
      public void fireDisconnected(int code, String description) { add("disconnected"); }
      public void fireDoDo(int option) { add("do " + option); }
      public void fireDont(int option) { add("dont " + option); }
      public void fireError(int code, String description) { add("error " + code); }
      public void fireReadyToSend() { }
      public void fireSubOption(byte[] subOption) {
        StringBuilder h = new StringBuilder("sb");
        for (byte b : subOption) h.append(" ").append(b & 0xff);
        add(h.toString()); }
      public void fireWill(int option) { add("will " + option); if (option == 0) session.setPassThrough(true); }
      public void fireWont(int option) { add("wont " + option); }
      public void fireSSLServerAuthentication(byte[] cert, String subject, String issuer, String status, boolean[] accept) { }
      public void fireSSLStatus(String message) { }
    };
  }

  private void add(String event) {
    synchronized (options) {
      options.add(event);
      options.notifyAll();
    }
  }

  private void awaitEvent(String event) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    synchronized (options) {
      while (!options.contains(event) && System.currentTimeMillis() < end) options.wait(100);
    }
  }

  private static byte[] bytes(int... v) {
    byte[] b = new byte[v.length];
    for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
    return b;
  }

  private static byte[] read(InputStream in, int n) throws Exception {
    byte[] b = new byte[n];
    for (int off = 0; off < n;) off += in.read(b, off, n - off);
    return b;
  }

  @Test
  public void answersOptionNegotiationAndExchangesText() throws Exception {
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    server.setSoTimeout(5000);
    TelnetListener l = listener();
    TelnetSession telnet = session = new TelnetSession(l, l);
    telnet.setTimeout(10);
    telnet.setRemotePort(server.getLocalPort());
    telnet.connect("127.0.0.1");
    Socket peer = server.accept();
    peer.setSoTimeout(5000);
    OutputStream out = peer.getOutputStream();
    // "Hi", DO TTYPE, WILL ECHO, WILL EXOPL, WONT SGA, DONT 5, SB TTYPE SEND SE, "x", an escaped 0xFF, "y", AYT
    out.write(bytes('H', 'i', 255, 253, 24, 255, 251, 1, 255, 251, 255, 255, 252, 3, 255, 254, 5, 255, 250, 24, 1, 255, 240,
        'x', 255, 255, 'y', 255, 246));
    out.flush();
    awaitEvent("command 246");
    assertEquals("[do 24, will 1, will 255, wont 3, dont 5, sb 24 1, command 246]", options.toString());
    assertEquals("Hix\u00ffy", text.toString());
    synchronized (telnet.syncObject) { // the reader thread has left fireDataInEvent
      telnet.fireDataInEvent(bytes(255, 250, 24, 0, 'V'), false);
      telnet.fireDataInEvent(bytes('T', 255, 240), false);
    }
    assertEquals("sb 24 0 86 84", options.get(options.size() - 1));
    assertEquals("Hix\u00ffy", text.toString());
    telnet.fireDataInEvent(bytes(255, 251, 0, 'a', 'b', 'c'), false); // WILL BINARY, then raw data
    assertEquals("Hix\u00ffyabc", text.toString());

    telnet.sendWill(24);
    telnet.sendDont(1);
    telnet.sendSubOption(bytes(24, 0, 'V', 'T'));
    telnet.sendData("ls\r\n".getBytes());
    InputStream in = peer.getInputStream();
    assertArrayEquals(bytes(255, 251, 24, 255, 254, 1, 255, 250, 24, 0, 'V', 'T', 255, 240, 'l', 's', '\r', '\n'), read(in, 18));

    peer.close();
    awaitEvent("disconnected");
    server.close();
  }
}
