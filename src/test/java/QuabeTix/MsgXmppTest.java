package QuabeTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Xmpp job behind the licence check: XmppClient with its own listener, against an XMPP peer on 127.0.0.1. */
public class MsgXmppTest {
  private static final String HEADER = "<?xml version='1.0'?><stream:stream xmlns='jabber:client' "
      + "xmlns:stream='http://etherx.jabber.org/streams' id='s1' from='localhost' version='1.0'>";
  private ServerSocket server;
  /** Every stanza the peer received, in order. */
  private final List<String> received = new Vector<String>();
  private final List<String> events = new Vector<String>();
  /** The SASL PLAIN token the peer accepts (alice, s~cret: standard base64, with a +). */
  private volatile String acceptedToken = "AGFsaWNlAHN+Y3JldA==";
  private XmppClient xmpp;
  private Thread peer;
  /** The files the peer received over IBB, in order. */
  private final List<ByteArrayOutputStream> files = new Vector<ByteArrayOutputStream>();
  /** The file the peer offers (as bob@localhost/home) after a probe. */
  private static final byte[] REPORT = pattern(5000, 31);
  private static final String BOB = "' from='bob@localhost/home'";
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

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

  private static byte[] pattern(int size, int step) {
    byte[] b = new byte[size];
    for (int i = 0; i < size; i++) b[i] = (byte) (i * step);
    return b;
  }

  /** An XEP-0096 file offer with IBB as the only stream method. */
  private static String offer(String id, String name, int size) {
    return "<iq type='set' id='" + id + BOB + "><si xmlns='http://jabber.org/protocol/si' id='" + id
        + "' profile='http://jabber.org/protocol/si/profile/file-transfer'><file xmlns='http://jabber.org/protocol/si/profile/file-transfer' name='"
        + name + "' size='" + size + "'/><feature xmlns='http://jabber.org/protocol/feature-neg'><x xmlns='jabber:x:data' type='form'>"
        + "<field var='stream-method' type='list-single'><option><value>http://jabber.org/protocol/ibb</value></option></field></x></feature></si></iq>";
  }

  private static String ibb(String id, String element) {
    return "<iq type='set' id='" + id + BOB + ">" + element + "</iq>";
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
            } else if (stanza.contains("profile='http://jabber.org/protocol/si/profile/file-transfer'")) {
              reply = "<iq type='result' id='" + id(stanza) + BOB + "><si xmlns='http://jabber.org/protocol/si'>"
                  + "<feature xmlns='http://jabber.org/protocol/feature-neg'><x xmlns='jabber:x:data' type='submit'><field var='stream-method'>"
                  + "<value>http://jabber.org/protocol/ibb</value></field></x></feature></si></iq>";
            } else if (stanza.contains("xmlns='http://jabber.org/protocol/ibb'")) {
              if (stanza.contains("<open ")) files.add(new ByteArrayOutputStream());
              Matcher m = Pattern.compile("<data [^>]*>([^<]*)</data>").matcher(stanza);
              if (m.find()) files.get(files.size() - 1).write(Base64.getDecoder().decode(m.group(1)));
              reply = "<iq type='result' id='" + id(stanza) + BOB + "/>";
            } else if (stanza.startsWith("<presence type='probe'")) {
              reply = offer("s1", "virus.exe", 3) + offer("s2", "report.txt", REPORT.length);
            } else if (stanza.startsWith("<iq type='result' id='s2'")) {
              String data = "<data xmlns='http://jabber.org/protocol/ibb' sid='s2' seq='";
              reply = ibb("b1", "<open xmlns='http://jabber.org/protocol/ibb' sid='s2' block-size='4096'/>")
                  + ibb("b2", data + "0'>" + Base64.getEncoder().encodeToString(Arrays.copyOf(REPORT, 4096)) + "</data>")
                  + ibb("b3", data + "1'>" + Base64.getEncoder().encodeToString(Arrays.copyOfRange(REPORT, 4096, 5000)) + "</data>")
                  + ibb("b4", "<close xmlns='http://jabber.org/protocol/ibb' sid='s2'/>");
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
      public void fireEndTransfer(int direction, String id, String file, boolean success) {
        events.add("end " + direction + " " + new File(file).getName() + " " + success);
      }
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
          String date, long size, boolean[] accept) {
        events.add("start " + direction + " " + user + "@" + domain + "/" + resource + " " + new File(file[0]).getName() + " " + size);
        if (direction == 1) {
          accept[0] = !file[0].endsWith("virus.exe");
          file[0] = file[0].replace("report", "saved");
        }
      }
      public void fireSubscriptionRequest(String from, String domain, boolean[] accept) {
        events.add("subscribe " + from + "@" + domain);
        accept[0] = false;
      }
      public void fireSync() { events.add("sync"); }
      public void fireTransfer(int direction, String id, String file, long bytes, int percent, byte[] text, boolean[] cancel) {
        events.add("transfer " + direction + " " + bytes + " " + percent + " " + text.length);
      }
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
    xmpp.login("alice", "s~cret");
    assertTrue(events.contains("connected 0"));
    assertEquals("ward", xmpp.getResource());
    // the roster came with the login
    assertTrue(events.contains("sync"));
    assertEquals(2, xmpp.getBuddies().size());
    ResultInfo bob = (ResultInfo) xmpp.getBuddies().get(0);
    assertEquals("bob@localhost", bob.getId());
    assertEquals("Bob", bob.getNickName());
    assertEquals("Night", bob.getGroup());
    assertEquals(3, bob.getSubscription());
    assertEquals(1, ((ResultInfo) xmpp.getBuddies().get(1)).getSubscription());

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

  @Test
  public void filesSentAndReceivedOverInBandBytestreams() throws Exception {
    byte[] a = pattern(10000, 7);
    File fa = tmp.newFile("a.bin");
    Files.write(fa.toPath(), a);
    xmpp.login("alice", "s~cret");
    xmpp.setLocalFile(fa.getPath());
    xmpp.sendFile("bob@localhost/home");
    xmpp.setSendStream(new ByteArrayInputStream("shift notes".getBytes("UTF-8")), "notes.txt");
    xmpp.sendFile("bob@localhost/home");
    assertArrayEquals(a, files.get(0).toByteArray());
    assertEquals("shift notes", files.get(1).toString("UTF-8"));
    assertTrue(events.toString(), events.contains("start 0 bob@localhost/home a.bin 10000"));
    assertTrue(events.contains("transfer 0 10000 100 1808"));
    assertTrue(events.contains("end 0 a.bin true"));
    assertTrue(events.contains("start 0 bob@localhost/home notes.txt 11"));
    assertTrue(events.contains("end 0 notes.txt true"));
    assertTrue(received.toString(), received.stream().anyMatch(s -> s.contains("name='a.bin' size='10000' date='")));

    // bob offers virus.exe (refused by the handler) and report.txt (accepted, saved as saved.txt)
    xmpp.setDownloadPath(tmp.getRoot().getPath());
    xmpp.sendProbe("bob@localhost/home");
    waitForEvent("end 1 saved.txt true");
    assertTrue(events.contains("start 1 bob@localhost/home virus.exe 3"));
    assertTrue(events.contains("start 1 bob@localhost/home report.txt 5000"));
    assertTrue(events.contains("transfer 1 5000 100 904"));
    assertArrayEquals(REPORT, Files.readAllBytes(new File(tmp.getRoot(), "saved.txt").toPath()));
    assertFalse(new File(tmp.getRoot(), "virus.exe").exists());
    xmpp.disconnect();
    peer.join(5000);
    assertTrue(received.toString(), received.contains("<iq type='error' id='s1' to='bob@localhost/home'><error type='cancel'>"
        + "<forbidden xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>"));
  }
}
