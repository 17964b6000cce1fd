package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Whois job behind the licence check: WhoisClient with its own listener, against a whois peer on 127.0.0.1. */
public class DirWhoisTest {
  private final List<String> queries = new ArrayList<String>();
  private ServerSocket peer;
  private WhoisClient whois;

  @Before
  public void setUp() throws Exception {
    peer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    Thread t = new Thread() {
      public void run() {
        try {
          while (true) {
            Socket s = peer.accept();
            String q = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1")).readLine();
            queries.add(q);
            OutputStream out = s.getOutputStream();
            if (q.equals("domain unknown.example")) {
              // no referral line
            } else if (q.startsWith("domain ")) {
              // the registry names the registrar's whois server
              out.write("   Domain Name: EXAMPLE.COM\r\n   Whois Server: 127.0.0.1\r\n".getBytes("ISO-8859-1"));
            } else {
              out.write(("Domain Name: " + q + "\r\nRegistrar: Example Registrar\r\n").getBytes("ISO-8859-1"));
            }
            out.flush();
            s.close();
          }
        } catch (Exception closed) { }
      }
    };
    t.setDaemon(true);
    t.start();
    whois = new WhoisClient(new ConnectionEventListener2() {
      public void fireConnected(int code, String d) { }
      public void fireConnectionStatus(String e, int code, String d) { }
      public void fireDisconnected(int code, String d) { }
      public void fireError(int code, String d) { }
    }, new Object());
    whois.setServer("127.0.0.1");
    whois.setServerPort(peer.getLocalPort());
    whois.setTimeout(10);
  }

  @After
  public void tearDown() throws Exception {
    peer.close();
  }

  @Test
  public void queryFollowsTheReferralAndGetsItsAnswer() throws Exception {
    whois.query("example.com");
    assertEquals("[domain example.com, example.com]", queries.toString());
    assertEquals("127.0.0.1", whois.getReferralServer());
    assertEquals("Domain Name: example.com\r\nRegistrar: Example Registrar\r\n", whois.getResponse());
    assertEquals(true, whois.isIdle());
  }

  @Test
  public void withoutAReferralTheQueryFails() throws Exception {
    whois.setServer("127.0.0.1");
    try {
      // the first server closes without naming a whois server
      whois.setReferralServer("");
      whois.query("unknown.example");
      fail();
    } catch (ProtocolException e) {
      assertEquals(125, e.getErrorCode());
    }
    assertEquals(true, whois.isIdle());
  }
}
