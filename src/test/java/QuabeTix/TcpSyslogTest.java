package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Syslog job behind the licence check: ServerConfig sends RFC 3164 packets to a ServerConfig receiver on 127.0.0.1. */
public class TcpSyslogTest {
  private final LinkedBlockingQueue<Object[]> packets = new LinkedBlockingQueue<Object[]>();
  private ServerConfig receiver;
  private ServerConfig sender;

  private ProtocolEventListener2 listener() {
    return new ProtocolEventListener2() {
      public void fireConnected(String host, int port, int code, String description) { }
      public void fireConnectionStatus(String host, int port, String status) { }
      public void fireDisconnected(String host, int port, int code, String description) { }
      public void fireError(int code, String description) { }
      public void firePacketIn(int facilityCode, String facility, int severityCode, String severity, String timestamp,
          String hostname, String message, boolean conforms, byte[] packet, String source, int sourcePort) {
        packets.add(new Object[] { facilityCode, facility, severityCode, severity, timestamp, hostname, message, conforms, source });
      }
      public void fireSSLClientAuthentication(String host, int port, byte[] cert, String subject, String issuer, String status, boolean[] accept) { }
      public void fireSSLServerAuthentication(String host, int port, byte[] cert, String subject, String issuer, String status, boolean[] accept) { }
      public void fireSSLStatus(String host, int port, String message) { }
    };
  }

  @Before
  public void setUp() throws Exception {
    receiver = new ServerConfig(listener(), new Object());
    receiver.setLocalHost("127.0.0.1");
    receiver.setLocalPort(0);
    receiver.setActive(true);
    sender = new ServerConfig(null, new Object());
    sender.setLocalHost("127.0.0.1");
    sender.setLocalPort(0);
    sender.setRemoteHost("127.0.0.1");
    sender.setRemotePort(receiver.getLocalPort());
    sender.setActive(true);
  }

  @After
  public void tearDown() {
    sender.setActive(false);
    receiver.setActive(false);
  }

  @Test
  public void aPacketWithFacilityAndSeverityIsReceivedAndParsed() throws Exception {
    sender.sendPacket(1, 3, "app: disk full");
    Object[] p = packets.poll(5, TimeUnit.SECONDS);
    assertNotNull("the packet must arrive", p);
    assertEquals(1, p[0]);
    assertEquals("user", p[1]);
    assertEquals(3, p[2]);
    assertEquals("Error", p[3]);
    assertTrue((String) p[4], ((String) p[4]).matches("[A-Z][a-z]{2} [ \\d]\\d \\d\\d:\\d\\d:\\d\\d"));
    assertEquals("app: disk full", p[6]);
    assertEquals(Boolean.TRUE, p[7]);
    assertEquals("127.0.0.1", p[8]);
  }

  @Test
  public void rfc3164RulesForTimestampsAndPacketsThatDoNotConform() throws Exception {
    Calendar c = Calendar.getInstance();
    c.set(2026, Calendar.OCTOBER, 1, 9, 5, 7);
    assertEquals("Oct  1 09:05:07", ServerConfig.formatTimestamp(c));

    receiver.logMessage("no priority here".getBytes(), "10.0.0.9", 514);
    Object[] p = packets.poll(1, TimeUnit.SECONDS);
    assertEquals(1, p[0]); // user.Notice and the whole text (RFC 3164, 4.3.3)
    assertEquals(5, p[2]);
    assertEquals("no priority here", p[6]);
    assertEquals("10.0.0.9", p[5]);
    assertFalse((Boolean) p[7]);

    receiver.logMessage("<165>no timestamp".getBytes(), "10.0.0.9", 514);
    p = packets.poll(1, TimeUnit.SECONDS);
    assertEquals(20, p[0]); // local4
    assertEquals("local4", p[1]);
    assertEquals(5, p[2]);
    assertEquals("no timestamp", p[6]);
    assertFalse((Boolean) p[7]);
  }
}
