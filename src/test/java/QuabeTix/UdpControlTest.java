package QuabeTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Udpport job behind the licence check: UdpControl with its own listener, on loopback. */
public class UdpControlTest {
  private final BlockingQueue<Object[]> received = new ArrayBlockingQueue<Object[]>(8);
  private UdpControl control;
  private DatagramSocket peer;

  @Before
  public void setUp() throws Exception {
    DataEventListener listener = new DataEventListener() {
      public void fireDataIn(byte[] data, String host, int port) { received.add(new Object[] { data, host, port }); }
      public void fireError(int code, String description) { }
    };
    control = new UdpControl(listener, new Object());
    peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    peer.setSoTimeout(3000);
  }

  @After
  public void tearDown() {
    control.setActive(false);
    peer.close();
  }

  private void activate() {
    control.setLocalHost("127.0.0.1");
    control.setLocalPort(0);
    control.setRemoteHost("127.0.0.1");
    control.setRemotePort(peer.getLocalPort());
    control.setActive(true);
  }

  @Test
  public void sendsToPeerAndRaisesDataInForWhatArrives() throws Exception {
    activate();
    control.send("<15>hello".getBytes("ISO-8859-1"));
    DatagramPacket p = new DatagramPacket(new byte[100], 100);
    peer.receive(p);
    assertEquals("<15>hello", new String(p.getData(), 0, p.getLength(), "ISO-8859-1"));
    assertEquals(control.getLocalPort(), p.getPort());

    byte[] reply = { 1, 2, 3 };
    peer.send(new DatagramPacket(reply, 3, InetAddress.getByName("127.0.0.1"), control.getLocalPort()));
    Object[] in = received.poll(3, TimeUnit.SECONDS);
    assertArrayEquals(reply, (byte[]) in[0]);
    assertEquals("127.0.0.1", in[1]);
    assertEquals(peer.getLocalPort(), in[2]);
  }

  @Test
  public void acceptDataFalseHoldsDeliveryUntilTrue() throws Exception {
    activate();
    control.setAcceptData(false);
    peer.send(new DatagramPacket(new byte[] { 7 }, 1, InetAddress.getByName("127.0.0.1"), control.getLocalPort()));
    assertNull(received.poll(400, TimeUnit.MILLISECONDS));
    control.setAcceptData(true);
    assertArrayEquals(new byte[] { 7 }, (byte[]) received.poll(3, TimeUnit.SECONDS)[0]);
  }

  @Test
  public void raisingInBufferSizeWhileActiveKeepsReceiving() throws Exception {
    activate();
    peer.send(new DatagramPacket(new byte[] { 8 }, 1, InetAddress.getByName("127.0.0.1"), control.getLocalPort()));
    assertArrayEquals(new byte[] { 8 }, (byte[]) received.poll(3, TimeUnit.SECONDS)[0]);
    Thread.sleep(50); // the receive thread waits in receive with the old size
    control.setInBufferSize(4096);
    peer.send(new DatagramPacket(new byte[] { 9 }, 1, InetAddress.getByName("127.0.0.1"), control.getLocalPort()));
    Object[] in = received.poll(3, TimeUnit.SECONDS);
    assertArrayEquals(new byte[] { 9 }, in == null ? null : (byte[]) in[0]);
  }

  @Test
  public void disposeReleasesTheLocalPort() throws Exception {
    activate();
    int port = control.getLocalPort();
    control.dispose();
    new DatagramSocket(port, InetAddress.getByName("127.0.0.1")).close();
  }

  @Test
  public void lengthPrefixedFramesInOneReadAreEachDeliveredWhole() throws Exception {
    ProtocolEventHandler handler = new ProtocolEventHandler(null, new Object(), control);
    handler.fireDataIn(new byte[] { 0, 0, 0, 2, 'a', 'b', 0, 0, 0, 1, 'c', 0, 0 }, false);
    handler.fireDataIn(new byte[] { 0, 1, 'd' }, false);
    assertArrayEquals("ab".getBytes("ISO-8859-1"), (byte[]) received.poll(1, TimeUnit.SECONDS)[0]);
    assertArrayEquals("c".getBytes("ISO-8859-1"), (byte[]) received.poll(1, TimeUnit.SECONDS)[0]);
    assertArrayEquals("d".getBytes("ISO-8859-1"), (byte[]) received.poll(1, TimeUnit.SECONDS)[0]);
    assertNull(received.poll());
  }

  @Test
  public void stateRulesGiveTheirErrorCodes() {
    assertCode(109, new Runnable() { public void run() { control.send(new byte[] { 1 }); } });
    activate();
    assertCode(104, new Runnable() { public void run() { control.setActive(true); } });
    assertCode(106, new Runnable() { public void run() { control.setLocalPort(1); } });
    control.setActive(false);
    assertFalse(control.isActive());
    control.setUseConnection(true);
    control.setRemotePort(0);
    // A connected socket needs a remote port; the failed bind leaves the control inactive.
    assertCode(116, new Runnable() { public void run() { control.setActive(true); } });
    assertFalse(control.isActive());
  }

  @Test
  public void writingSocketHandleIsAProtocolError() {
    assertCode(702, new Runnable() { public void run() { control.getConfigProperty("SocketHandle=1"); } });
  }

  private static void assertCode(int code, Runnable r) {
    try {
      r.run();
      fail("expected error " + code);
    } catch (ProtocolException e) {
      assertEquals(code, e.getErrorCode());
    }
  }
}
