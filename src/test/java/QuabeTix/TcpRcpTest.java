package QuabeTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Rcp job behind the licence check: FileTransfer with its own listener against an rsh peer on 127.0.0.1 running rcp. */
public class TcpRcpTest {
  private static final byte[] DATA = { 'a', 0, 'b', (byte) 0xff, '\n', 'c' };
  private ServerSocket server;
  private Thread peer;
  private volatile String request;
  private final ByteArrayOutputStream stored = new ByteArrayOutputStream();
  private volatile String header;

  @Before
  public void setUp() throws Exception {
    server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    server.setSoTimeout(5000);
  }

  @After
  public void tearDown() throws Exception {
    server.close();
    if (peer != null) peer.join(5000);
  }

  private static String readUntil(InputStream in, int end) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int c; (c = in.read()) != end;) {
      if (c < 0) throw new java.io.EOFException();
      b.write(c);
    }
    return b.toString("ISO-8859-1");
  }

  private void startPeer() {
    startPeer(1);
  }

  /**
   * rshd answers the request with a NUL, then runs "rcp -t" (sink) or "rcp -f" (source), for each
   * of the given number of connections; a source for missing.bin fails as rcp does.
   */
  private void startPeer(final int connections) {
    peer = new Thread() {
      public void run() {
        try {
          for (int i = 0; i < connections; i++) {
            Socket s = server.accept();
            s.setSoTimeout(5000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            request = readUntil(in, 0) + "|" + readUntil(in, 0) + "|" + readUntil(in, 0) + "|" + readUntil(in, 0);
            out.write(0);
            if (request.endsWith("rcp -t 'up.bin'")) {
              Thread.sleep(5); // rcp starts after rshd's NUL, then sends its own
              out.write(0);
              header = readUntil(in, '\n');
              out.write(0);
              int size = Integer.parseInt(header.split(" ")[1]);
              byte[] b = new byte[size];
              new DataInputStream(in).readFully(b);
              stored.write(b);
              in.read(); // the NUL that ends the data
              out.write(0);
            } else if (request.endsWith("rcp -f 'missing.bin'")) {
              in.read();
              out.write("\001rcp: missing.bin: No such file or directory\n".getBytes());
            } else {
              in.read();
              out.write(("C0644 " + DATA.length + " down.bin\n").getBytes());
              in.read();
              out.write(DATA);
              out.write(0);
              in.read();
            }
            out.flush();
            s.close();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    peer.start();
  }

  private FileTransfer rcp() throws Exception {
    ChannelEvents listener = new ChannelEvents() {
      public void fireConnected(int code, String description) { }
      public void fireConnectionStatus(String event, int code, String description) { }
      public void fireDisconnected(int code, String description) { }
      public void fireError(int code, String description) { }
      public void fireProgress(int percent) { }
    };
    FileTransfer rcp = new FileTransfer(listener, new Object());
    rcp.setProtocol(1); // rsh
    rcp.setTimeout(10);
    rcp.setEnableStderr(false);
    rcp.setRemoteHost("127.0.0.1");
    rcp.setRemotePort(server.getLocalPort());
    rcp.setRemoteUser("alice");
    rcp.setRemotePassword("bob");
    return rcp;
  }

  @Test
  public void copiesAFileToAndFromTheServerByteForByte() throws Exception {
    File local = File.createTempFile("rcp", ".bin");
    local.deleteOnExit();
    FileOutputStream f = new FileOutputStream(local);
    f.write(DATA);
    f.close();

    FileTransfer rcp = rcp();
    rcp.setLocalFile(local.getPath());
    rcp.setRemotePath("up.bin");
    startPeer();
    rcp.putFile(); // put
    peer.join(5000);
    assertEquals("0|alice|bob|rcp -t 'up.bin'", request);
    assertEquals("C0600 6 up.bin", header);
    assertArrayEquals(DATA, stored.toByteArray());

    local.delete();
    rcp.setRemotePath("down.bin");
    startPeer();
    rcp.getFile(); // get
    peer.join(5000);
    assertEquals("0|alice|bob|rcp -f 'down.bin'", request);
    byte[] got = new byte[DATA.length + 1];
    FileInputStream in = new FileInputStream(local);
    assertEquals(DATA.length, in.read(got));
    in.close();
    assertArrayEquals(DATA, java.util.Arrays.copyOf(got, DATA.length));
    assertEquals(true, rcp.isIdle());
  }

  @Test
  public void missingRemoteFileAndMissingLocalFileFail() throws Exception {
    File local = File.createTempFile("rcp", ".bin");
    local.delete();
    FileTransfer rcp = rcp();
    rcp.setLocalFile(local.getPath());
    rcp.setRemotePath("missing.bin");
    startPeer(2);
    try {
      rcp.getFile(); // get
      fail("a missing remote file must fail the get");
    } catch (ProtocolException e) {
      assertEquals(311, e.getErrorCode());
    }
    rcp.setRemotePath("up.bin");
    try {
      rcp.putFile(); // put
      fail("a missing local file must fail the put");
    } catch (ProtocolException e) {
      assertEquals(303, e.getErrorCode());
    }
    assertEquals(true, rcp.isIdle());
  }

  @Test
  public void putRightAfterGetAlwaysCopies() throws Exception {
    File local = File.createTempFile("rcp", ".bin");
    local.deleteOnExit();
    FileTransfer rcp = rcp();
    rcp.setLocalFile(local.getPath());
    startPeer(2 * 25);
    for (int i = 1; i <= 25; i++) {
      rcp.setRemotePath("down.bin");
      rcp.getFile(); // get
      rcp.setRemotePath("up.bin");
      rcp.putFile(); // put
      assertEquals("round " + i, DATA.length * i, stored.size());
    }
    peer.join(5000);
  }
}
