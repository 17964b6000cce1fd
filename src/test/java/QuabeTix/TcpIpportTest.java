package QuabeTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Ipport job behind the licence check: SecureSocketClient with its own listener against a TCP peer on 127.0.0.1. */
public class TcpIpportTest {
  private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
  private ServerSocket server;
  private SecureSocketClient port;

  private class Listener implements ConnectionListener3 {
    public void fireConnected(int code, String description) { events.add("connected " + code); }
    public void fireConnectionStatus(String event, int code, String description) { }
    public void fireDataIn(byte[] data, boolean eol) { events.add("data " + new String(data) + " " + eol); }
    public void fireDisconnected(int code, String description) { events.add("disconnected"); }
    public void fireError(int code, String description) { events.add("error " + code + " " + description); }
    public void fireReadyToSend() { }
    public void fireSSLServerAuthentication(byte[] cert, String subject, String issuer, String status, boolean[] accept) {
      events.add("server cert " + subject);
      accept[0] = true;
    }
    public void fireSSLStatus(String message) { }
  }

  @Before
  public void setUp() throws Exception {
    server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    server.setSoTimeout(5000);
    Listener listener = new Listener();
    port = new SecureSocketClient(listener, listener);
    port.setTimeout(10);
  }

  @After
  public void tearDown() throws Exception {
    server.close();
  }

  private String next() throws InterruptedException {
    String e = events.poll(5, TimeUnit.SECONDS);
    return e == null ? "nothing" : e;
  }

  private static byte[] read(InputStream in, int n) throws Exception {
    byte[] b = new byte[n];
    for (int off = 0; off < n;) off += in.read(b, off, n - off);
    return b;
  }

  @Test
  public void connectsSendsDataLinesAndAFileReceivesLinesAtItsEolAndDisconnects() throws Exception {
    File file = File.createTempFile("ipport", ".bin");
    file.deleteOnExit();
    FileOutputStream f = new FileOutputStream(file);
    f.write(new byte[] { 1, 2, 3, 4 });
    f.close();

    port.setEol("\r\n".getBytes());
    port.connectTo("127.0.0.1", server.getLocalPort());
    Socket peer = server.accept();
    peer.setSoTimeout(5000);
    assertEquals("connected 0", next());
    assertTrue(port.isConnected());

    port.sendData("raw".getBytes());
    port.sendLine("line");
    port.sendFile(file.getPath());
    InputStream in = peer.getInputStream();
    assertEquals("rawline\r\n", new String(read(in, 9)));
    assertArrayEquals(new byte[] { 1, 2, 3, 4 }, read(in, 4));

    OutputStream out = peer.getOutputStream();
    out.write("one\r\ntw".getBytes());
    out.flush();
    assertEquals("data one true", next());
    out.write("o\r\n".getBytes());
    out.flush();
    assertEquals("data two true", next());

    port.disconnect();
    assertEquals("disconnected", next());
    assertEquals(-1, in.read());
    peer.close();
  }

  /** The peer's key and self-signed certificate for 127.0.0.1: PKCS#12, password "secret", kept in Base64. */
  static byte[] peerP12() throws Exception {
    java.io.ByteArrayOutputStream b64 = new java.io.ByteArrayOutputStream();
    InputStream res = TcpIpportTest.class.getResourceAsStream("/QuabeTix/tcp/peer.p12.b64");
    for (int c; (c = res.read()) != -1;) b64.write(c);
    return java.util.Base64.getMimeDecoder().decode(b64.toByteArray());
  }

  /** A TLS context with the peer's key. */
  static SSLContext peerContext() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(new java.io.ByteArrayInputStream(peerP12()), "secret".toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "secret".toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }

  @Test
  public void startSslTurnsTheLinkIntoTls() throws Exception {
    port.setEol("\r\n".getBytes());
    port.connectTo("127.0.0.1", server.getLocalPort());
    Socket plain = server.accept();
    assertEquals("connected 0", next());
    final SSLSocket tls = (SSLSocket) peerContext().getSocketFactory().createSocket(plain, "127.0.0.1", plain.getPort(), true);
    tls.setUseClientMode(false);
    tls.setSoTimeout(5000);
    Thread handshake = new Thread() {
      public void run() {
        try {
          tls.startHandshake();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    handshake.start();
    port.startSsl();
    handshake.join(5000);
    assertEquals("server cert CN=127.0.0.1", next());
    port.sendLine("secret");
    assertEquals("secret\r\n", new String(read(tls.getInputStream(), 8)));
    tls.getOutputStream().write("over tls\r\n".getBytes());
    tls.getOutputStream().flush();
    String e = next();
    if (e.startsWith("connected")) e = next(); // the TLS link reports Connected again
    assertEquals("data over tls true", e);
    tls.close();
  }
}
