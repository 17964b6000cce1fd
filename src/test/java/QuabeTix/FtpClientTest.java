package QuabeTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Ftp job behind the licence check: FtpEngine with its own listener, as the Ftp wrapper joins
 * it, against an Apache FtpServer on 127.0.0.1 with one user in a temporary directory.
 */
public class FtpClientTest {
  private final TemporaryFolder tmp = new TemporaryFolder();
  private final List<String> events = new ArrayList<String>();
  private final List<String> names = new ArrayList<String>();
  private org.apache.ftpserver.FtpServer server;
  private File home;
  private FtpEngine ftp;
  private boolean abortInTransfer;
  private boolean acceptCert;
  private boolean needClientCert;

  private Listener startServer(SslConfiguration ssl) throws Exception {
    FtpServerFactory sf = new FtpServerFactory();
    ListenerFactory lf = new ListenerFactory();
    lf.setServerAddress("127.0.0.1");
    lf.setPort(0);
    lf.setSslConfiguration(ssl);
    Listener listener = lf.createListener();
    sf.addListener("default", listener);
    PropertiesUserManagerFactory umf = new PropertiesUserManagerFactory();
    umf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
    UserManager um = umf.createUserManager();
    BaseUser user = new BaseUser();
    user.setName("alice");
    user.setPassword("secret");
    user.setHomeDirectory(home.getAbsolutePath());
    user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
    um.save(user);
    sf.setUserManager(um);
    server = sf.createServer();
    server.start();
    return listener;
  }

  @Before
  public void setUp() throws Exception {
    DirListingListener events = new DirListingListener() {
      public void fireConnectionStatus(String event, int code, String description) { log("status " + event); }
      public void fireDirList(String entry, String name, boolean isDir, long size, String time) { names.add(name); }
      public void fireEndTransfer(int direction) { log("end " + direction); }
      public void fireError(int code, String description) { log("error " + code); }
      public void firePITrail(int direction, String line) { log(direction + " " + line.split(" ")[0]); }
      public void fireStartTransfer(int direction) { log("start " + direction); }
      public void fireTransfer(int direction, long bytes, int percent, byte[] text) {
        if (abortInTransfer) ftp.abort();
      }
      public void fireSSLServerAuthentication(byte[] cert, String subject, String issuer, String status, boolean[] accept) {
        log("cert " + subject + " " + accept[0]);
        if (acceptCert) accept[0] = true;
      }
      public void fireSSLStatus(String message) { log(message); }
    };
    tmp.create();
    home = tmp.newFolder("home");
    Listener listener = startServer(null);
    Object owner = new Object();
    ftp = new FtpEngine(events, owner);
    ftp.setRemoteHost("127.0.0.1");
    ftp.setRemotePort(listener.getPort());
    ftp.setUser("alice");
    ftp.setPassword("secret");
    ftp.setTimeout(10);
    ftp.setTransferMode(2);
  }

  private synchronized void log(String s) { events.add(s); }

  @After
  public void tearDown() {
    ftp.dispose();
    server.stop();
    tmp.delete();
  }

  private byte[] download() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ftp.setDownloadStream(out);
    ftp.download();
    return out.toByteArray();
  }

  @Test
  public void passiveSession() throws Exception {
    ftp.logon();
    assertTrue(ftp.isConnected());
    assertTrue(events.contains("status Connected"));
    assertTrue(events.contains("0 USER") && events.contains("1 230"));

    ftp.makeDirectory("docs");
    ftp.setRemoteFile("a.txt");
    ftp.setUploadStream(new ByteArrayInputStream("hello ".getBytes("US-ASCII")));
    ftp.upload();
    ftp.setUploadStream(new ByteArrayInputStream("world".getBytes("US-ASCII")));
    ftp.append();
    assertEquals("hello world", new String(Files.readAllBytes(new File(home, "a.txt").toPath()), "US-ASCII"));
    assertArrayEquals("hello world".getBytes("US-ASCII"), download());
    assertTrue(events.containsAll(Arrays.asList("start 0", "end 0", "start 1", "end 1")));

    ftp.setRemoteFile("");
    ftp.listDirectory();
    assertEquals(Arrays.asList("a.txt", "docs"), sorted(names));
    ftp.listDirectoryLong();
    List<DirEntryData> entries = ftp.getDirList();
    assertEquals(2, entries.size());
    for (DirEntryData e : entries) {
      assertEquals(e.getFileName().equals("docs"), e.isDir());
      if (e.getFileName().equals("a.txt")) assertEquals(11, e.getFileSize());
      assertTrue(e.getEntry().endsWith(e.getFileName()));
    }

    ftp.setRemoteFile("a.txt");
    ftp.renameFile("b.txt");
    assertTrue(new File(home, "b.txt").isFile() && !new File(home, "a.txt").exists());

    ftp.setRemoteFile("");
    ftp.setUploadStream(new ByteArrayInputStream("unique".getBytes("US-ASCII")));
    ftp.storeUnique();
    assertEquals(3, home.list().length);

    ftp.deleteFile("b.txt");
    assertFalse(new File(home, "b.txt").exists());
    try {
      ftp.deleteFile("b.txt");
      fail("deleting a missing file is refused");
    } catch (ProtocolException e) {
      assertEquals(450, e.getErrorCode());
      assertTrue(events.contains("error 450"));
    }
    ftp.logoff();
    assertFalse(ftp.isConnected());
  }

  @Test
  public void activeTransfers() throws Exception {
    ftp.setPassive(false);
    ftp.logon();
    ftp.setRemoteFile("c.bin");
    byte[] data = new byte[100000];
    for (int i = 0; i < data.length; i++) data[i] = (byte) i;
    ftp.setUploadStream(new ByteArrayInputStream(data));
    ftp.upload();
    assertArrayEquals(data, download());
    ftp.listDirectoryLong();
    assertEquals(100000, ((DirEntryData) ftp.getDirList().get(0)).getFileSize());
    assertTrue(events.contains("0 PORT") && !events.contains("0 PASV"));
  }

  @Test
  public void abortStopsTransferAndSessionGoesOn() throws Exception {
    Files.write(new File(home, "big.bin").toPath(), new byte[8 << 20]);
    ftp.logon();
    ftp.setRemoteFile("big.bin");
    abortInTransfer = true;
    byte[] got = download();
    abortInTransfer = false;
    assertTrue(got.length < (8 << 20));
    assertTrue(events.contains("0 ABOR"));
    ftp.setRemoteFile("");
    ftp.listDirectory();
    assertEquals(Arrays.asList("big.bin"), names);
  }

  @Test
  public void wrongPasswordIsRefused() {
    ftp.setPassword("wrong");
    try {
      ftp.logon();
      fail("a wrong password is refused");
    } catch (ProtocolException e) {
      assertEquals(530, e.getErrorCode());
    }
    assertFalse(ftp.isConnected());
    assertTrue(events.contains("error 530"));
  }

  /** Restarts the server with explicit TLS on a self-signed key that keytool makes; returns its keystore. */
  private File startTlsServer() throws Exception {
    File p12 = new File(tmp.getRoot(), "server.p12");
    String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
        "-alias", "server", "-dname", "CN=localhost, O=FtpClientTest", "-validity", "2",
        "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "secret", "-keypass", "secret")
        .redirectErrorStream(true).start();
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
    SslConfigurationFactory ssl = new SslConfigurationFactory();
    ssl.setKeystoreFile(p12);
    ssl.setKeystoreType("PKCS12");
    ssl.setKeystorePassword("secret");
    ssl.setKeyPassword("secret");
    if (needClientCert) {
      ssl.setClientAuthentication("NEED");
      ssl.setTruststoreFile(p12);
      ssl.setTruststoreType("PKCS12");
      ssl.setTruststorePassword("secret");
    }
    server.stop();
    ftp.setRemotePort(startServer(ssl.createSslConfiguration()).getPort());
    ftp.setSSLStartMode(2);
    return p12;
  }

  /**
   * Explicit TLS (AUTH TLS, then PROT P data) to a server whose self-signed key keytool makes: the
   * untrusted certificate reaches SSLServerAuthentication and is refused unless the handler accepts it.
   */
  @Test
  public void explicitTls() throws Exception {
    startTlsServer();
    Files.write(new File(home, "s.txt").toPath(), "over tls".getBytes("US-ASCII"));

    try {
      ftp.logon();
      fail("an untrusted server certificate is refused");
    } catch (ProtocolException e) {
      assertFalse(ftp.isConnected());
    }
    assertTrue(events.contains("cert CN=localhost,O=FtpClientTest false"));

    acceptCert = true;
    ftp.logon();
    assertTrue(events.contains("0 AUTH") && events.contains("0 PROT"));
    assertTrue(ftp.getSSLServerCert() != null);
    ftp.setRemoteFile("s.txt");
    assertArrayEquals("over tls".getBytes("US-ASCII"), download());
    ftp.setRemoteFile("");
    ftp.listDirectory();
    assertTrue(names.contains("s.txt"));
  }

  /** The server's own certificate named in SSLAcceptServerCert is accepted. */
  @Test
  public void sslAcceptServerCertAccepts() throws Exception {
    File p12 = startTlsServer();
    ftp.setSSLAcceptServerCert(new CertHandle(3, Files.readAllBytes(p12.toPath()), "secret", "*"));
    ftp.logon();
    assertTrue(ftp.isConnected());
    assertTrue(events.contains("cert CN=localhost,O=FtpClientTest true"));
  }

  /** A server that needs a client certificate takes the one set in SSLCert. */
  @Test
  public void sslCertIsOffered() throws Exception {
    needClientCert = true;
    CertHandle own = new CertHandle(3, Files.readAllBytes(startTlsServer().toPath()), "secret", "*");
    ftp.setSSLAcceptServerCert(own);
    ftp.setSSLCert(own);
    ftp.logon();
    assertTrue(ftp.isConnected());
  }

  /** Long listing lines, unix and DOS, into entries; lines that are no entry give none. */
  @Test
  public void listingLinesParse() {
    DirEntryData d = FtpEngine.parseListLine("drwxr-xr-x   2 alice staff     4096 Mar  3  2021 docs");
    assertTrue(d.isDir());
    assertEquals("docs", d.getFileName());
    assertEquals("03/03/2021 00:00", d.getFileTime());
    d = FtpEngine.parseListLine("-rw-r--r--   1 alice staff   123456 Jan 15  2020 my file.txt");
    assertFalse(d.isDir());
    assertEquals("my file.txt", d.getFileName());
    assertEquals(123456, d.getFileSize());
    d = FtpEngine.parseListLine("12-14-20  01:05PM       <DIR>          Reports");
    assertTrue(d.isDir());
    assertEquals("Reports", d.getFileName());
    assertEquals("12/14/2020 13:05", d.getFileTime());
    d = FtpEngine.parseListLine("01-02-21  09:30AM                 2048 data.csv");
    assertFalse(d.isDir());
    assertEquals(2048, d.getFileSize());
    assertEquals("data.csv", d.getFileName());
    assertNull(FtpEngine.parseListLine("total 8"));
  }

  private static List<String> sorted(List<String> l) {
    List<String> s = new ArrayList<String>(l);
    java.util.Collections.sort(s);
    return s;
  }
}
