package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Netclock job behind the licence check: NtpClient with its own listener, against a time peer on 127.0.0.1. */
public class DirNetclockTest {
  /** 2 Jan 1970 00:00:00 GMT in seconds since 1900. */
  private static final long SECONDS = 2208988800L + 86400L;
  private DatagramSocket peer;
  private byte[] lastRequest;
  private NtpClient clock;

  @Before
  public void setUp() throws Exception {
    peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    Thread t = new Thread() {
      public void run() {
        try {
          while (true) {
            DatagramPacket p = new DatagramPacket(new byte[100], 100);
            peer.receive(p);
            lastRequest = StringUtil.copyRange(p.getData(), 0, p.getLength());
            byte[] r;
            if (p.getLength() == 48) {
              // NTP: transmit timestamp at 40, its fraction (one half) at 44
              r = new byte[48];
              System.arraycopy(StringUtil.longToBytes(SECONDS, 4), 0, r, 40, 4);
              r[44] = (byte) 0x80;
            } else {
              r = StringUtil.longToBytes(SECONDS, 4);
            }
            peer.send(new DatagramPacket(r, r.length, p.getAddress(), p.getPort()));
          }
        } catch (Exception closed) { }
      }
    };
    t.setDaemon(true);
    t.start();
    clock = new NtpClient(new ErrorListener() {
      public void fireError(int code, String msg) { }
    }, new Object());
    clock.setServer("127.0.0.1");
    clock.setTimeout(5);
  }

  @After
  public void tearDown() {
    peer.close();
  }

  @Test
  public void timeComesFromThePeerByTheProtocolSet() throws Exception {
    clock.setPort(peer.getLocalPort());
    clock.getAndSetTime();
    assertEquals(48, lastRequest.length);
    assertEquals(27, lastRequest[0]);
    assertEquals("2 Jan 1970 00:00:00 GMT", clock.getNtpTime());

    clock.setProtocol(0);
    assertEquals(37, clock.getPort());
    clock.setPort(peer.getLocalPort());
    clock.getTime();
    assertEquals("time?", StringUtil.bytesToString(lastRequest));
    assertEquals("2 Jan 1970 00:00:00 GMT", clock.getNtpTime());
  }

  @Test
  public void secondsFractionAndProtocolRules() throws Exception {
    clock.getConfigProperty("ReturnSecondsFraction=true");
    clock.setPort(peer.getLocalPort());
    clock.getAndSetTime();
    assertEquals("2 Jan 1970 00:00:00.5000 GMT", clock.getNtpTime());
    try {
      clock.setProtocol(2);
      fail();
    } catch (ProtocolException e) {
      assertEquals(202, e.getErrorCode());
    }
    assertEquals(1, clock.getProtocol());
  }
}
