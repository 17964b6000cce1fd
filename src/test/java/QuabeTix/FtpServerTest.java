package QuabeTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The library's FtpServer on 127.0.0.1 with its own FileEventListener, which accepts one user and
 * gives the root directory; commons-net's FTPClient logs on and lists a directory.
 */
public class FtpServerTest {
  private final TemporaryFolder tmp = new TemporaryFolder();
  private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
  private FtpServer server;
  private File root;

  @Before
  public void setUp() throws Exception {
    tmp.create();
    root = tmp.newFolder("root");
    Files.write(new File(root, "a.txt").toPath(), "hello".getBytes("US-ASCII"));
    new File(root, "docs").mkdir();
    FileEventListener listener = new FileEventListener() {
      /** The authorization check: user, password, root directory, accept. */
      public void onItemFull(String id, String address, int port, String user, String password,
          String[] rootDir, String[] homeDir, boolean[] accept) {
        events.add("auth " + user + " " + address);
        accept[0] = user.equals("alice") && password.equals("secret");
        rootDir[0] = root.getAbsolutePath();
      }
      public void onMessage(String id) { events.add("logon " + id); }
      public void onRemoved(String id) { events.add("logoff " + id); }
      public void onEntry(String id, int direction, String line) { }
      public void onEntryDetail(String id, int level, String message, String type) { }
      public void onFlags(String address, int port, boolean[] accept) { }
      public void onItemCount(String id, String file, int code) { }
      public void onItemRange(String id, String file, int direction, int code, String text) { }
      public void onItemData(String id, String file, int direction, long count, byte[] data) { }
      public void onItemExtended(String id, String path, long offset, boolean a, boolean b, boolean c, String[] d, int[] e, String[] f) { }
      public void onItemList(String id, String path, long offset, boolean a, String[] b, int[] c, String[] d) { }
      public void onItemAttributes(String id, String a, String b, boolean c, int[] d, String[] e) { }
      public void onItemMapping(String id, String path, String command, boolean a, String[] b, String[] c, int[] d, String[] e) { }
      public void onItemNames(String id, String command, String param, String[] reply) { }
      public void onItemOptions(String id, String path, boolean a, int[] b, String[] c) { }
      public void onItemSummary(String id, String path, boolean a, String[] b, int[] c, String[] d) { }
      public void onRemovedDetail(String id, int code, String description) { events.add("error " + code); }
      public void onRemovedAttributes(String id, String a, String b, boolean c, int[] d, String[] e) { }
      public void onRemovedOptions(String id, String path, boolean a, int[] b, String[] c) { }
      public void onRemovedSummary(String id, String path, boolean a, String[] b, int[] c, String[] d) { }
      public void onChanged(String id, String path, boolean a, int[] b, String[] c) { }
      public void fireSSLClientAuthentication(String id, byte[] cert, String subject, String issuer, String status, boolean[] accept) { }
      public void fireSSLConnectionRequest(String id, String suites, String algs, int[] storeType, String[] store, String[] password, String[] subject) { }
      public void fireSSLStatus(String id, String message) { }
    };
    server = new FtpServer(listener, new Object());
    server.setLocalHost("127.0.0.1");
    server.setLocalPort(0);
    server.setActive(true);
  }

  @After
  public void tearDown() throws Exception {
    server.shutdown();
    tmp.delete();
  }

  @Test
  public void servesLogonAndListing() throws Exception {
    FTPClient c = new FTPClient();
    c.setDefaultTimeout(10000);
    c.connect("127.0.0.1", server.getLocalPort());
    assertEquals(220, c.getReplyCode());
    assertFalse(c.login("alice", "wrong"));
    assertEquals(530, c.getReplyCode());
    assertTrue(c.login("alice", "secret"));
    assertTrue(events.contains("auth alice 127.0.0.1"));
    assertEquals(425, c.sendCommand("STOR x.txt"));
    c.enterLocalPassiveMode();
    String[] names = c.listNames();
    Arrays.sort(names);
    assertArrayEquals(new String[] { "a.txt", "docs" }, names);
    FTPFile[] files = c.listFiles();
    assertEquals(2, files.length);
    for (FTPFile f : files) {
      assertEquals(f.getName().equals("docs"), f.isDirectory());
      if (f.getName().equals("a.txt")) assertEquals(5, f.getSize());
    }
    assertEquals(501, c.sendCommand("PORT 192,0,2,1,4,1"));
    assertEquals(501, c.sendCommand("EPRT |1|192.0.2.1|1025|"));
    c.enterLocalActiveMode();
    assertEquals(2, c.listNames().length);
    server.setAllowActiveMode(false);
    assertTrue(assertThrows(IOException.class, () -> c.sendCommand("EPRT |1|127.0.0.1|1025|")).getMessage().contains("421"));
    c.logout();
    c.disconnect();
  }

  @Test
  public void lostDataConnectionFailsTheFileTransfer() throws Exception {
    final int[] status = { -1 };
    DataInterfaceConnection dc = new DataInterfaceConnection(new FtpSession(null, null, new Object(), null) {
      @Override public void finishTransfer(int direction, int code, String description) {
        synchronized (status) { status[0] = code; status.notifyAll(); }
      }
    }, new Object());
    dc.connect(true);
    dc.fireConnectedEvent(0, "");
    dc.setInputStream(new ByteArrayInputStream(new byte[100]));
    dc.sendBytes((byte[]) null); // the file send starts as in RETR, but the connection is not up
    synchronized (status) { if (status[0] == -1) status.wait(5000); }
    assertEquals(1117, status[0]);
  }
}
