package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Ipdaemon job behind the licence check: ConnectionManager with its own listener, clients on 127.0.0.1. */
public class TcpIpdaemonTest {
  private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
  private ConnectionManager daemon;

  @Before
  public void setUp() throws Exception {
    ConnectionEventListener3 listener = new ConnectionEventListener3() {
      public void fireConnected(String id, int code, String description) { events.add("connected " + id); }
      public void fireConnectionRequest(String address, int port, boolean[] accept) { events.add("request " + address); }
      public void fireDataIn(String id, byte[] data, boolean eol) { events.add("data " + id + " " + new String(data) + " " + eol); }
      public void fireDisconnected(String id, int code, String description) { events.add("disconnected " + id); }
      public void fireError(String id, int code, String description) { events.add("error " + id + " " + description); }
      public void fireReadyToSend(String id) { }
      public void fireSSLClientAuthentication(String id, byte[] cert, String subject, String issuer, String status, boolean[] accept) { }
      public void fireSSLConnectionRequest(String id, String suites, String algs, int[] storeType, String[] store, String[] password, String[] subject) { }
      public void fireSSLStatus(String id, String message) { }
    };
    daemon = new ConnectionManager(listener, new Object());
    daemon.setDefaultEOL("\n".getBytes());
    daemon.setLocalHost("127.0.0.1");
    daemon.setLocalPort(0);
  }

  @After
  public void tearDown() throws Exception {
    daemon.shutdown();
  }

  private String next() throws InterruptedException {
    String e = events.poll(5, TimeUnit.SECONDS);
    return e == null ? "nothing" : e;
  }

  @Test
  public void acceptsReceivesAnswersEachAndDisconnectsOne() throws Exception {
    daemon.setActive(true);
    assertTrue(daemon.isListening());
    Socket a = new Socket("127.0.0.1", daemon.getLocalPort());
    assertEquals("request 127.0.0.1", next());
    assertEquals("connected 1", next());
    Socket b = new Socket("127.0.0.1", daemon.getLocalPort());
    assertEquals("request 127.0.0.1", next());
    assertEquals("connected 2", next());
    a.setSoTimeout(5000);
    b.setSoTimeout(5000);

    b.getOutputStream().write("from b\n".getBytes());
    assertEquals("data 2 from b true", next());
    daemon.send("2", "to b".getBytes());
    byte[] got = new byte[4];
    InputStream in = b.getInputStream();
    for (int off = 0; off < 4;) off += in.read(got, off, 4 - off);
    assertEquals("to b", new String(got));

    daemon.disconnect("1");
    assertEquals("disconnected 1", next());
    assertEquals(-1, a.getInputStream().read());
    // Disconnected fires while the connection is still listed; it is removed right after.
    for (long end = System.currentTimeMillis() + 5000; daemon.getConnections().size() > 1 && System.currentTimeMillis() < end;)
      Thread.sleep(10);
    assertEquals(1, daemon.getConnections().size());
    try {
      daemon.send("1", "gone".getBytes());
      fail("a closed connection has no id");
    } catch (ProtocolException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("ConnectionId"));
    }
    daemon.shutdown();
    assertFalse(daemon.isListening());
    assertEquals(-1, in.read());
    assertEquals("disconnected 2", next());
    a.close();
    b.close();
  }

  @Test
  public void withSslOnATlsClientGetsThrough() throws Exception {
    daemon.setSslEnabled(true);
    daemon.setSslMode(1); // implicit: TLS from the first byte
    daemon.setSslCertificate(new CertHandle(3, TcpIpportTest.peerP12(), "secret", "*")); // a PFX blob
    daemon.setActive(true);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(null, new TrustManager[] { new X509TrustManager() { // the peer's certificate is self-signed
      public void checkClientTrusted(X509Certificate[] chain, String auth) { }
      public void checkServerTrusted(X509Certificate[] chain, String auth) { }
      public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    } }, null);
    SSLSocket client = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", daemon.getLocalPort());
    client.setSoTimeout(5000);
    client.getOutputStream().write("secure\n".getBytes());
    assertEquals("request 127.0.0.1", next());
    assertEquals("connected 1", next());
    assertEquals("data 1 secure true", next());
    daemon.send("1", "back".getBytes());
    byte[] got = new byte[4];
    InputStream in = client.getInputStream();
    for (int off = 0; off < 4;) off += in.read(got, off, 4 - off);
    assertEquals("back", new String(got));
    client.close();
  }
}
