package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.net.DatagramSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The Mcast job behind the licence check: MulticastConnection with its own listener, a member of
 * a group on the loopback interface receiving its own datagram.
 */
public class TcpMcastTest {
  private final BlockingQueue<Object[]> received = new ArrayBlockingQueue<Object[]>(8);
  private MulticastConnection mcast;

  @After
  public void tearDown() {
    if (mcast != null) mcast.setActive(false);
  }

  private static int freePort() throws Exception {
    DatagramSocket s = new DatagramSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  private Object[] sendAndReceive(String group) throws Exception {
    DataListener listener = new DataListener() {
      public void fireDataIn(byte[] text, String host, int port) { received.add(new Object[] { text, host, port }); }
      public void fireError(int errorCode, String description) { }
    };
    mcast = new MulticastConnection(listener, new Object());
    int port = freePort();
    mcast.setInterface("127.0.0.1");
    mcast.setLocalPort(port);
    mcast.setRemoteHost(group);
    mcast.setRemotePort(port);
    mcast.setActive(true);
    mcast.joinGroup(group);
    mcast.send("hello group".getBytes("ISO-8859-1"));
    return received.poll(3, TimeUnit.SECONDS);
  }

  @Test
  public void aMemberOfTheGroupReceivesTheDatagram() throws Exception {
    Object[] in = sendAndReceive("239.255.42.99");
    assertNotNull("the datagram must come back to its member", in);
    assertEquals("239.255.42.99", mcast.getGroup());
    assertEquals("hello group", new String((byte[]) in[0], "ISO-8859-1"));
  }

  @Test
  public void writingSocketHandleIsAProtocolError() {
    try {
      new MulticastConnection(null, new Object()).getConfigProperty("SocketHandle=1");
      fail("expected error 702");
    } catch (ProtocolException e) {
      assertEquals(702, e.getErrorCode());
    }
  }
}
