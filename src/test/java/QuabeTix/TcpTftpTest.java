package QuabeTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Tftp job behind the licence check: TftpClient with its own listener against a TFTP peer on 127.0.0.1. */
public class TcpTftpTest {
  private final List<String> events = new ArrayList<String>();
  private final ByteArrayOutputStream stored = new ByteArrayOutputStream();
  private byte[] served;
  private DatagramSocket server;
  private Thread peer;
  private TftpClient tftp;

  @Before
  public void setUp() throws Exception {
    server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    server.setSoTimeout(5000);
    TransferListener listener = new TransferListener() {
      public void fireStartTransfer(int direction) { events.add("start " + direction); }
      public void fireTransfer(int direction, long bytes, int percent, byte[] text) { events.add("transfer " + direction + " " + bytes); }
      public void fireEndTransfer(int direction) { events.add("end " + direction); }
      public void fireError(int code, String description) { events.add("error " + code); }
    };
    tftp = new TftpClient(listener, listener);
    tftp.setRemoteHost("127.0.0.1");
    tftp.setServerPort(server.getLocalPort());
    tftp.setTimeoutSeconds(2);
  }

  @After
  public void tearDown() throws Exception {
    server.close();
    if (peer != null) peer.join(5000);
  }

  /** One request served from a fresh port (the transfer id), as a TFTP server does. */
  private void startPeer(final boolean refuse) {
    peer = new Thread() {
      public void run() {
        try {
          DatagramPacket req = new DatagramPacket(new byte[600], 600);
          server.receive(req);
          byte[] r = req.getData();
          DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
          s.setSoTimeout(5000);
          InetAddress a = req.getAddress();
          int port = req.getPort();
          if (refuse) {
            byte[] err = "\0\5\0\1File not found\0".getBytes("ISO-8859-1");
            s.send(new DatagramPacket(err, err.length, a, port));
          } else if (r[1] == 1) { // read request: data blocks of 512 bytes, each acked
            for (int block = 1, off = 0;; block++, off += 512) {
              int n = Math.min(512, served.length - off);
              byte[] d = new byte[n + 4];
              d[1] = 3; d[2] = (byte) (block >> 8); d[3] = (byte) block;
              System.arraycopy(served, off, d, 4, n);
              s.send(new DatagramPacket(d, d.length, a, port));
              DatagramPacket ack = new DatagramPacket(new byte[4], 4);
              s.receive(ack);
              if (n < 512) break;
            }
          } else { // write request: ack block 0, then store and ack each data block
            s.send(new DatagramPacket(new byte[] { 0, 4, 0, 0 }, 4, a, port));
            while (true) {
              DatagramPacket d = new DatagramPacket(new byte[516], 516);
              s.receive(d);
              stored.write(d.getData(), 4, d.getLength() - 4);
              s.send(new DatagramPacket(new byte[] { 0, 4, d.getData()[2], d.getData()[3] }, 4, a, port));
              if (d.getLength() < 516) break;
            }
          }
          s.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    peer.start();
  }

  private static byte[] content(int n) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) b[i] = (byte) (i * 7);
    return b;
  }

  @Test
  public void putsAndGetsAFileByteForByte() throws Exception {
    byte[] data = content(1300);
    startPeer(false);
    tftp.setRemoteFile("up.bin");
    tftp.setInputStream(new ByteArrayInputStream(data));
    tftp.putFile();
    peer.join(5000);
    assertArrayEquals(data, stored.toByteArray());
    assertEquals("start 0", events.get(0));
    assertEquals("end 0", events.get(events.size() - 1));

    events.clear();
    served = content(1024); // a multiple of the block size ends with an empty block
    startPeer(false);
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    tftp.setRemoteFile("down.bin");
    tftp.setOutputStream(got);
    tftp.getFile();
    assertArrayEquals(served, got.toByteArray());
    assertTrue(events.toString(), events.contains("transfer 1 1024"));
    assertEquals("end 1", events.get(events.size() - 1));
    assertTrue(tftp.isIdle());
  }

  @Test
  public void aServerIgnoringTheBlockSizeOptionStillDeliversTheWholeFile() throws Exception {
    served = content(1300);
    startPeer(false); // answers with 512-byte data blocks and no option acknowledgement
    tftp.setBlockSize(1024);
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    tftp.setRemoteFile("down.bin");
    tftp.setOutputStream(got);
    tftp.getFile();
    assertArrayEquals(served, got.toByteArray());
  }

  @Test
  public void serverErrorPacketFailsWithItsCodeAndText() throws Exception {
    startPeer(true);
    tftp.setRemoteFile("missing.bin");
    tftp.setOutputStream(new ByteArrayOutputStream());
    try {
      tftp.getFile();
      fail("an error packet must fail the get");
    } catch (ProtocolException e) {
      assertEquals(124, e.getErrorCode());
      assertEquals("Server error. [1] File not found.", e.getMessage());
    }
    assertTrue(tftp.isIdle());
  }
}
