package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Mx job behind the licence check: MxResolver with its own listener, against a DNS peer on 127.0.0.1. */
public class DirMxTest {
  private final List<String> responses = new ArrayList<String>();
  private final List<String> errors = new ArrayList<String>();
  private DatagramSocket peer;
  private byte[] lastQuery;
  private int rcode;
  private MxResolver mx;

  @Before
  public void setUp() throws Exception {
    peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    Thread t = new Thread() {
      public void run() {
        try {
          while (true) {
            DatagramPacket p = new DatagramPacket(new byte[512], 512);
            peer.receive(p);
            lastQuery = StringUtil.copyRange(p.getData(), 0, p.getLength());
            byte[] r = answer(lastQuery, rcode);
            peer.send(new DatagramPacket(r, r.length, p.getAddress(), p.getPort()));
          }
        } catch (Exception closed) { }
      }
    };
    t.setDaemon(true);
    t.start();
    mx = new MxResolver(new ResponseListener() {
      public void fireError(int code, String description) { errors.add(code + " " + description); }
      public void fireResponse(int id, String domain, String server, int pref, int ttl, int status, String text, boolean aa) {
        responses.add(domain + " " + server + " " + pref + " " + ttl + " " + status + " " + text);
      }
    }, new Object());
    mx.setServer("127.0.0.1");
    mx.setDNSPort(peer.getLocalPort());
    mx.setTimeout(5);
  }

  @After
  public void tearDown() {
    mx.setActive(false);
    peer.close();
  }

  /** A reply to query: its question, then MX records whose names point back at the question name. */
  static byte[] answer(byte[] query, int rcode) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(query[0]); b.write(query[1]);
    b.write(0x81); b.write(0x80 | rcode);
    int[] prefs = rcode == 0 ? new int[] { 20, 10, 30 } : new int[0];
    byte[] counts = { 0, 1, 0, (byte) prefs.length, 0, 0, 0, 0 };
    b.write(counts, 0, 8);
    b.write(query, 12, query.length - 12);
    for (int i = 0; i < prefs.length; i++) {
      byte[] rr = { (byte) 0xC0, 12, 0, 15, 0, 1, 0, 0, 0x0E, 0x10, 0, 8, 0, (byte) prefs[i], 3, 'm', 'x', (byte) ('0' + prefs[i] / 10), (byte) 0xC0, 12 };
      b.write(rr, 0, rr.length);
    }
    return b.toByteArray();
  }

  @Test
  public void mailServersOfTheDomainComeBackByPreference() throws Exception {
    mx.sendQuery("someone@example.com");
    // The question asks for the MX records (15) of the part after '@'.
    assertEquals("example.com", StringUtil.bytesToString(lastQuery, 13, 7) + "." + StringUtil.bytesToString(lastQuery, 21, 3));
    assertEquals(15, lastQuery[lastQuery.length - 3]);
    assertEquals("mx1.example.com", mx.getMailServer());
    assertEquals("OK", mx.getStatus());
    assertEquals("[example.com mx2.example.com 20 3600 0 OK, example.com mx1.example.com 10 3600 0 OK, "
        + "example.com mx3.example.com 30 3600 0 OK]", responses.toString());
  }

  @Test
  public void serverErrorsAndTimeoutsAreReported() throws Exception {
    rcode = 3;
    mx.sendQuery("nowhere.example");
    assertEquals("[nowhere.example  0 0 3 Name error]", responses.toString());
    assertEquals("", mx.getMailServer());

    mx.setRequestId(0x7FFF);
    peer.close();
    mx.setTimeout(1);
    try {
      mx.sendQuery("example.com");
      fail();
    } catch (ProtocolException e) {
      assertEquals(201, e.getErrorCode());
    }
    // The request id wraps past 0x7FFF to 1, never to 0.
    assertEquals(1, mx.getRequestId());
  }
}
