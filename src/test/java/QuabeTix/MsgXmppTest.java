package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Xmpp job behind the licence check: XmppClient with its own listener, against an XMPP peer on 127.0.0.1. */
public class MsgXmppTest {
  private static final String HEADER = "<?xml version='1.0'?><stream:stream xmlns='jabber:client' "
      + "xmlns:stream='http://etherx.jabber.org/streams' id='s1' from='localhost' version='1.0'>";
  private ServerSocket server;
  /** Every stanza the peer received, in order. */
  private final List<String> received = new Vector<String>();
  private final List<String> events = new Vector<String>();
  /** The SASL PLAIN token the peer accepts. */
  private volatile String acceptedToken = "AGFsaWNlAHNlY3JldA==";
  private XmppClient xmpp;
  private Thread peer;

  /** Reads until the buffer holds the terminator; returns and consumes the text up to it. */
  private static String readUntil(InputStream in, StringBuilder buf, String end) throws Exception {
    byte[] b = new byte[4096];
    while (buf.indexOf(end) < 0) {
      int n = in.read(b);
      if (n < 0) throw new Exception("closed");
      buf.append(new String(b, 0, n, "UTF-8"));
    }
    int i = buf.indexOf(end) + end.length();
    String s = buf.substring(0, i);
    buf.delete(0, i);
    return s.trim();
  }

  private static String id(String stanza) {
    Matcher m = Pattern.compile("id='([^']*)'").matcher(stanza);
    return m.find() ? m.group(1) : "";
  }

  @Before
  public void setUp() throws Exception {
    server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    Thread t = peer = new Thread() {
      public void run() {
        try {
          Socket s = server.accept();
          InputStream in = s.getInputStream();
          OutputStream out = s.getOutputStream();
          StringBuilder buf = new StringBuilder();
          readUntil(in, buf, "version='1.0'>");
          out.write((HEADER + "<stream:features><mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
              + "<mechanism>SCRAM-SHA-1</mechanism><mechanism>PLAIN</mechanism></mechanisms></stream:features>").getBytes("UTF-8"));
          String auth = readUntil(in, buf, "</auth>");
          received.add(auth);
          if (!auth.contains(">" + acceptedToken + "<")) {
            out.write("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>".getBytes("UTF-8"));
            readUntil(in, buf, "</stream:stream>");
            s.close();
            return;
          }
          out.write("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>".getBytes("UTF-8"));
          readUntil(in, buf, "version='1.0'>");
          out.write((HEADER + "<stream:features><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
              + "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></stream:features>").getBytes("UTF-8"));
          while (true) {
            String stanza = readUntil(in, buf, ">");
            if (stanza.startsWith("</stream:stream")) break;
            if (!stanza.endsWith("/>")) {
              String tag = stanza.substring(1, stanza.indexOf(' ') > 0 ? stanza.indexOf(' ') : stanza.length() - 1);
              stanza += readUntil(in, buf, "</" + tag + ">");
            }
            received.add(stanza);
            String reply = null;
            if (stanza.contains("xmpp-bind")) {
              reply = "<iq type='result' id='" + id(stanza) + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'>"
                  + "<jid>alice@localhost/ward</jid></bind></iq>";
            } else if (stanza.contains("xmpp-session")) {
              reply = "<iq type='result' id='" + id(stanza) + "'/>";
            } else if (stanza.contains("jabber:iq:roster") && stanza.contains("type='get'")) {
              reply = "<iq type='result' id='" + id(stanza) + "'><query xmlns='jabber:iq:roster'>"
                  + "<item jid='bob@localhost' name='Bob' subscription='both'><group>Night</group></item>"
                  + "<item jid='carol@localhost' subscription='to'/></query></iq>";
            } else if (stanza.startsWith("<message")) {
              reply = "<message from='bob@localhost/home' type='chat' id='m9'><subject>Re</subject><body>on my way &amp; soon</body></message>"
                  + "<presence from='bob@localhost/home'><show>away</show><status>busy</status></presence>"
                  + "<presence from='dave@localhost' type='subscribe'/>";
            }
            if (reply != null) out.write(reply.getBytes("UTF-8"));
          }
          out.write("</stream:stream>".getBytes("UTF-8"));
          s.close();
        } catch (Exception closed) { }
      }
    };
    t.setDaemon(true);
    t.start();
    xmpp = new XmppClient(new ClientEventListener2() {
      public void fireBuddyUpdate(int index) { events.add("buddy " + index); }
      public void fireConnected(int code, String description) { events.add("connected " + code); }
      public void fireConnectionStatus(String event, int code, String description) { }
      public void fireDisconnected(int code, String description) { }
      public void fireEndTransfer(int direction, String id, String file, boolean success) { }
      public void fireError(int code, String description) { }
      public void fireIQ(String iq, String id, String from, String type, boolean[] ignore) { }
      public void fireMessageIn(String id, String from, String domain, String resource, int type, String subject,
          String thread, String text, String html, String other) {
        events.add("message " + id + " " + from + "@" + domain + "/" + resource + " " + type + " " + subject + ": " + text);
      }
      public void firePITrail(int direction, String pi) { }
      public void firePresence(String user, String domain, String resource, int availability, String status) {
        events.add("presence " + user + "@" + domain + " " + availability + " " + status);
      }
      public void fireReadyToSend() { }
      public void fireStartTransfer(int direction, String id, String user, String domain, String resource, String[] file,
          String date, long size, boolean[] accept) { }
      public void fireSubscriptionRequest(String from, String domain, boolean[] accept) {
        events.add("subscribe " + from + "@" + domain);
        accept[0] = false;
      }
      public void fireSync() { events.add("sync"); }
      public void fireTransfer(int direction, String id, String file, long bytes, int percent, byte[] text, boolean[] cancel) { }
      public void fireSSLServerAuthentication(byte[] cert, String subject, String issuer, String status, boolean[] accept) { }
      public void fireSSLStatus(String message) { }
    }, new Object());
    xmpp.setRemoteHost("127.0.0.1");
    xmpp.setRemotePort(server.getLocalPort());
    xmpp.setDomain("localhost");
    xmpp.setResource("ward");
    xmpp.setTimeout(10);
  }

  @After
  public void tearDown() throws Exception {
    server.close();
  }

  private void waitForEvent(String event) throws Exception {
    for (int i = 0; i < 500 && !events.contains(event); i++) {
      xmpp.pause();
    }
    assertTrue(events.toString(), events.contains(event));
  }

  @Test
  public void loginRosterMessagesPresenceAndSubscription() throws Exception {
    xmpp.login("alice", "secret");
    assertTrue(events.contains("connected 0"));
    assertEquals("ward", xmpp.getResource());
    // the roster came with the login
    assertTrue(events.contains("sync"));
    assertEquals(2, xmpp.getBuddies().size());
    ResultInfo bob = (ResultInfo) xmpp.getBuddies().get(0);
    assertEquals("bob@localhost", bob.getDetailLabel());
    assertEquals("Bob", bob.getPayload());
    assertEquals("Night", bob.getStatus());
    assertEquals(3, bob.getCode());
    assertEquals(1, ((ResultInfo) xmpp.getBuddies().get(1)).getCode());

    xmpp.setMessageType(1);
    xmpp.setBodyText("Alarm <12>");
    String id = xmpp.sendMessage("bob@localhost");
    waitForEvent("message m9 bob@localhost/home 1 Re: on my way & soon");
    waitForEvent("presence bob@localhost 2 busy");
    waitForEvent("subscribe dave@localhost");

    xmpp.setPresence(4, "in a meeting");
    xmpp.requestSubscription("erin@localhost");
    xmpp.disconnect();
    peer.join(5000);

    assertTrue(received.get(0).contains("mechanism='PLAIN'"));
    String message = received.get(5);
    assertTrue(message, message.startsWith("<message to='bob@localhost' id='" + id + "' type='chat'>"));
    assertTrue(message, message.contains("<body>Alarm &lt;12&gt;</body>"));
    assertTrue(received.contains("<presence type='unsubscribed' to='dave@localhost'/>"));
    assertTrue(received.contains("<presence><show>dnd</show><status>in a meeting</status></presence>"));
    assertTrue(received.contains("<presence type='subscribe' to='erin@localhost'/>"));
  }

  @Test
  public void aRefusedLoginFailsAndRosterNeedsALogin() throws Exception {
    try {
      xmpp.requestRoster();
      fail("the roster needs a login");
    } catch (ProtocolException e) {
      assertEquals(601, e.getErrorCode());
    }
    acceptedToken = "other";
    try {
      xmpp.login("alice", "wrong");
      fail("a SASL failure must fail the login");
    } catch (ProtocolException e) {
      assertEquals(605, e.getErrorCode());
      assertTrue(e.getMessage(), e.getMessage().contains("not-authorized"));
    }
    xmpp.disconnect();
  }
}
