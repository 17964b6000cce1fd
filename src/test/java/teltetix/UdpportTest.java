package teltetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The wrapper's licence check refuses: no key is found, and without a Context it rethrows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UdpportTest {
  @Test
  public void sendIsRefusedByTheLicenceCheckAndNothingIsSent() throws Exception {
    DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    peer.setSoTimeout(300);
    Udpport udp = new Udpport();
    try {
      assertEquals("", udp.getRuntimeLicense());
      udp.setRuntimeLicense("ANY_KEY");
      udp.setActive(true);
      udp.setRemoteHost("127.0.0.1");
      udp.setRemotePort(peer.getLocalPort());
      try {
        udp.send("line".getBytes());
        fail("the licence check must refuse");
      } catch (TelteTixException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("code: N"));
      }
      try {
        peer.receive(new DatagramPacket(new byte[10], 10));
        fail("nothing may be sent");
      } catch (SocketTimeoutException expected) {
      }
    } finally {
      udp.setActive(false);
      peer.close();
    }
  }
}
