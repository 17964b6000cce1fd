package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Snpp job behind the licence check: SnppClient with its own listener, against an SNPP peer on 127.0.0.1. */
public class MsgSnppTest {
  private ServerSocket server;
  private final List<String> received = new Vector<String>();
  private final List<String> trail = new Vector<String>();
  /** Reply the peer gives to PAGE. */
  private volatile String pageReply = "250 Pager ID accepted";
  private SnppClient snpp;

  @Before
  public void setUp() throws Exception {
    server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    Thread t = new Thread() {
      public void run() {
        try {
          while (true) {
            Socket s = server.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            OutputStream out = s.getOutputStream();
            out.write("220 SNPP Gateway Ready\r\n".getBytes());
            String line;
            boolean data = false;
            while ((line = in.readLine()) != null) {
              received.add(line);
              String reply;
              if (data) {
                if (!line.equals(".")) continue;
                data = false;
                reply = "250 Message OK";
              } else if (line.startsWith("PAGE")) reply = pageReply;
              else if (line.equals("DATA")) { data = true; reply = "354 Begin Input; End with <CRLF>'.'<CRLF>"; }
              else if (line.equals("SEND")) reply = "250 Message Sent Successfully";
              else if (line.equals("HELP")) reply = "214 first help line\r\n250 End of Help";
              else if (line.equals("QUIT")) { out.write("221 OK, Goodbye\r\n".getBytes()); break; }
              else reply = "250 OK";
              out.write((reply + "\r\n").getBytes());
            }
            s.close();
          }
        } catch (Exception closed) { }
      }
    };
    t.setDaemon(true);
    t.start();
    snpp = new SnppClient(new ConnectionListener() {
      public void fireError(int code, String msg) { }
      public void fireConnectionStatus(String event, int code, String description) { }
      public void firePITrail(int direction, String message) { trail.add(direction + " " + message); }
      public void fireSSLServerAuthentication(byte[] cert, String subject, String issuer, String status, boolean[] accept) { }
      public void fireSSLStatus(String message) { }
    }, new Object());
    snpp.setServerName("127.0.0.1");
    snpp.setPort(server.getLocalPort());
    snpp.setTimeout(10);
  }

  @After
  public void tearDown() throws Exception {
    server.close();
  }

  @Test
  public void aPageReachesThePeer() throws Exception {
    snpp.setPagerId("5551234");
    snpp.setMessage("Alarm in room 12");
    snpp.send();
    snpp.disconnect();
    assertEquals("PAGE 5551234", received.get(0));
    assertEquals("DATA", received.get(1));
    assertEquals("Alarm in room 12", received.get(2));
    assertEquals(".", received.get(3));
    assertEquals("SEND", received.get(4));
    assertEquals("QUIT", received.get(5));
    assertTrue(trail.contains("1 250 Message Sent Successfully"));
    assertTrue(snpp.isIdle());
  }

  @Test
  public void replyCodesDecideSuccessAndFailure() throws Exception {
    try {
      snpp.send();
      fail("a page without a pager id must be refused");
    } catch (ProtocolException e) {
      assertEquals(324, e.getErrorCode());
    }
    // 214 lines are read on until the final 250
    snpp.connect();
    snpp.sendPendingCommand("HELP");
    assertTrue(trail.contains("1 250 End of Help"));
    // a 5xx reply fails the page with the server's text
    pageReply = "550 Error, Invalid Pager ID";
    snpp.setPagerId("0");
    try {
      snpp.send();
      fail("a 550 reply must fail the page");
    } catch (ProtocolException e) {
      assertEquals(321, e.getErrorCode());
      assertTrue(e.getMessage(), e.getMessage().contains("Invalid Pager ID"));
    }
    assertTrue(snpp.isIdle());
  }
}
