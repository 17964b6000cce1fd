package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A TLS client connection through SecureSocketClient to the test's own TLS server on 127.0.0.1,
 * whose key and self-signed certificate keytool makes at test time.
 */
public class NetTlsTest {
  private static KeyStore serverKeys;
  private static X509Certificate serverCert;

  static class Events extends NetTcpTest.Events {
    final BlockingQueue<String> status = new ArrayBlockingQueue<String>(64);
    volatile byte[] reportedCert;
    volatile String reportedSubject;
    volatile boolean acceptUntrusted;
    public void fireSSLServerAuthentication(byte[] cert, String subject, String issuer, String st, boolean[] accept) {
      reportedCert = cert;
      reportedSubject = subject;
      if (acceptUntrusted) accept[0] = true;
    }
    public void fireSSLStatus(String message) { status.add(message); }
  }

  @BeforeClass
  public static void makeServerKey() throws Exception {
    File dir = new File(System.getProperty("java.io.tmpdir"), "nettls-" + System.nanoTime());
    dir.mkdirs();
    File p12 = new File(dir, "server.p12");
    String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
        "-alias", "server", "-dname", "CN=localhost, O=NetTlsTest", "-validity", "2",
        "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "secret", "-keypass", "secret")
        .redirectErrorStream(true).start();
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
    serverKeys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(p12)) {
      serverKeys.load(in, "secret".toCharArray());
    }
    serverCert = (X509Certificate) serverKeys.getCertificate("server");
    p12.delete();
    dir.delete();
  }

  private SSLServerSocket server;
  private SecureSocketClient client;
  private final BlockingQueue<Object> peerEnded = new LinkedBlockingQueue<Object>();

  @After
  public void tearDown() throws Exception {
    if (client != null && client.isConnected()) client.disconnect();
    if (server != null) server.close();
  }

  private void startServer() throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(serverKeys, "secret".toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    // the server answers each line with its upper-case form
    Thread t = new Thread(() -> {
      try (SSLSocket s = (SSLSocket) server.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
        OutputStream out = s.getOutputStream();
        String line;
        while ((line = in.readLine()) != null) {
          out.write((line.toUpperCase() + "\r\n").getBytes("ISO-8859-1"));
          out.flush();
        }
      } catch (Exception ignored) {
      }
      peerEnded.add(Boolean.TRUE);
    });
    t.setDaemon(true);
    t.start();
  }

  private SecureSocketClient newClient(Events events) throws Exception {
    SecureSocketClient c = new SecureSocketClient(events, new Object());
    c.setEol("\r\n".getBytes("ISO-8859-1"));
    c.setTimeout(10);
    c.setSslMode(1);
    return c;
  }

  private void exchange(Events events) throws Exception {
    client.connectTo("127.0.0.1", server.getLocalPort());
    assertTrue(client.isConnected());
    client.sendLine("secret data");
    assertEquals("SECRET DATA|eol", events.lines.poll(5, TimeUnit.SECONDS));
    // the server's certificate is reported in the event and by the client
    assertTrue(events.reportedSubject.contains("CN=localhost"));
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    X509Certificate got = (X509Certificate) cf.generateCertificate(
        new java.io.ByteArrayInputStream(decodeReported(events.reportedCert)));
    assertEquals(serverCert, got);
    assertNotNull(client.getServerCertificate());
  }

  /** The platform path reports the certificate as base64 text, the internal one as DER. */
  private static byte[] decodeReported(byte[] cert) {
    return cert.length > 0 && cert[0] == 0x30 ? cert : java.util.Base64.getMimeDecoder().decode(cert);
  }

  @Test
  public void untrustedCertificateAcceptedInEventSendsAndReceives() throws Exception {
    startServer();
    Events events = new Events();
    events.acceptUntrusted = true;
    client = newClient(events);
    exchange(events);
  }

  @Test
  public void untrustedCertificateIsRefusedOnBothPaths() throws Exception {
    boolean saved = ProviderSettings.usePlatformSecurityApi;
    try {
      for (boolean platform : new boolean[] { true, false }) {
        ProviderSettings.usePlatformSecurityApi = platform;
        startServer();
        Events events = new Events();
        client = newClient(events);
        try {
          client.connectTo("127.0.0.1", server.getLocalPort());
          fail("connected to a server with an untrusted certificate");
        } catch (ProtocolException expected) {
        }
        assertFalse(client.isConnected());
        assertTrue(events.reportedSubject.contains("CN=localhost"));
        server.close();
      }
    } finally {
      ProviderSettings.usePlatformSecurityApi = saved;
    }
  }

  /** On the internal path a refused handshake closes its socket: the peer sees its connection end. */
  @Test
  public void refusedHandshakeClosesTheSocket() throws Exception {
    boolean saved = ProviderSettings.usePlatformSecurityApi;
    ProviderSettings.usePlatformSecurityApi = false;
    try {
      startServer();
      client = newClient(new Events());
      try {
        client.connectTo("127.0.0.1", server.getLocalPort());
        fail("connected to a server with an untrusted certificate");
      } catch (ProtocolException expected) {
      }
      assertNotNull("the peer's connection ends", peerEnded.poll(5, TimeUnit.SECONDS));
    } finally {
      ProviderSettings.usePlatformSecurityApi = saved;
    }
  }

  @Test
  public void acceptAnyServerCertAccepts() throws Exception {
    startServer();
    Events events = new Events();
    client = newClient(events);
    client.setAcceptAnyServerCert(true);
    exchange(events);
  }

  /** A server certificate given in SSLServerCACerts anchors the chain, with no event acceptance. */
  @Test
  public void serverCaCertsAnchorTheChain() throws Exception {
    startServer();
    Events events = new Events();
    client = newClient(events);
    client.setServerCaCerts("-----BEGIN CERTIFICATE-----\n"
        + java.util.Base64.getMimeEncoder().encodeToString(serverCert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
    exchange(events);
  }

  /** SSLCheckCRL does not make a certificate the system rejects trusted. */
  @Test
  public void checkCrlKeepsAnUntrustedCertificateRefused() throws Exception {
    startServer();
    client = newClient(new Events());
    client.getConfigProperty("SSLCheckCRL=true");
    try {
      client.connectTo("127.0.0.1", server.getLocalPort());
      fail("connected to a server with an untrusted certificate");
    } catch (ProtocolException expected) {
    }
  }

  @Test
  public void internalPathSendsAndReceives() throws Exception {
    boolean saved = ProviderSettings.usePlatformSecurityApi;
    ProviderSettings.usePlatformSecurityApi = false;
    try {
      startServer();
      Events events = new Events();
      events.acceptUntrusted = true;
      client = newClient(events);
      exchange(events);
      assertTrue(events.status.contains("Using internal security API."));
    } finally {
      ProviderSettings.usePlatformSecurityApi = saved;
    }
  }
}
