package QuabeTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Smpp job behind the licence check: SmppEngine with its own listener, against an SMPP peer on 127.0.0.1. */
public class MsgSmppTest {
  private ServerSocket server;
  /** Every PDU the peer received. */
  private final List<byte[]> pdus = new Vector<byte[]>();
  private final List<String> events = new Vector<String>();
  /** command_status the peer gives to cancel_sm. */
  private volatile int cancelStatus = 0;
  private SmppEngine smpp;

  private static byte[] body(byte[] pdu) {
    return StringUtil.copyRange(pdu, 16, pdu.length - 16);
  }

  private static byte[] cstr(String s) {
    return StringUtil.concat(StringUtil.toBytes(s), new byte[] {0});
  }

  @Before
  public void setUp() throws Exception {
    server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    Thread t = new Thread() {
      public void run() {
        try {
          Socket s = server.accept();
          DataInputStream in = new DataInputStream(s.getInputStream());
          OutputStream out = s.getOutputStream();
          int ids = 0;
          while (true) {
            int length = in.readInt();
            byte[] pdu = new byte[length];
            SmppEngine.writeInt(pdu, 0, length);
            in.readFully(pdu, 4, length - 4);
            pdus.add(pdu);
            int id = SmppEngine.readInt(pdu, 4);
            if ((id & SmppEngine.RESPONSE) != 0) continue;
            int seq = SmppEngine.readInt(pdu, 12);
            int status = 0;
            byte[] reply = new byte[0];
            switch (id) {
              case SmppEngine.BIND_TRANSCEIVER: reply = cstr("SMSC"); break;
              case SmppEngine.SUBMIT_SM: reply = cstr("MSG" + (++ids)); break;
              case SmppEngine.SUBMIT_MULTI: reply = StringUtil.concat(cstr("MSG" + (++ids)), new byte[] {0}); break;
              case SmppEngine.QUERY_SM: reply = StringUtil.concat(cstr("MSG1"), StringUtil.concat(cstr("2601011200000+"), new byte[] {2, 0})); break;
              case SmppEngine.CANCEL_SM: status = cancelStatus; break;
              case SmppEngine.ENQUIRE_LINK:
                // a message from the server arrives before the answer
                byte[] deliver = StringUtil.concat(StringUtil.concat(cstr(""), new byte[] {1, 1}),
                    StringUtil.concat(StringUtil.concat(cstr("4477"), new byte[] {1, 1}), StringUtil.concat(cstr("1000"),
                    StringUtil.concat(new byte[] {0, 0, 0}, StringUtil.concat(cstr(""), StringUtil.concat(cstr(""), new byte[] {0, 0, 0, 0, 2, 'h', 'i'}))))));
                out.write(SmppEngine.encodePdu(SmppEngine.DELIVER_SM, 0, 77, deliver));
                break;
            }
            out.write(SmppEngine.encodePdu(id | SmppEngine.RESPONSE, status, seq, reply));
            if (id == SmppEngine.UNBIND) break;
          }
          s.close();
        } catch (Exception closed) { }
      }
    };
    t.setDaemon(true);
    t.start();
    smpp = new SmppEngine(new FileTransferListener() {
      public void fireConnected(int code, String description) { events.add("connected " + code); }
      public void fireConnectionStatus(String event, int code, String description) { }
      public void fireDisconnected(int code, String description) { }
      public void fireError(int code, String description) { }
      public void fireMessageIn(String source, String schedule, String validity, String message, int part, int parts, int ref, String destination, int[] result) {
        events.add("in " + source + ">" + destination + " " + message);
      }
      public void fireMessageStatus(String id, int state, int error, String date) { events.add("status " + id + " " + state + " " + error + " " + date); }
      public void firePITrail(int direction, byte[] pdu, int length, int id, String name, String status, int seq) {
        events.add(direction + " " + name + " " + status);
      }
      public void fireReadyToSend() { }
      public void fireSSLServerAuthentication(byte[] cert, String subject, String issuer, String status, boolean[] accept) { }
      public void fireSSLStatus(String message) { }
    }, new Object());
    smpp.setRemoteHost("127.0.0.1");
    smpp.setRemotePort(server.getLocalPort());
    smpp.setTimeout(10);
  }

  @After
  public void tearDown() throws Exception {
    server.close();
  }

  @Test
  public void bindSubmitQueryReplaceCancelAndCheckLink() throws Exception {
    smpp.connect("esme", "secret");
    assertTrue(events.contains("connected 0"));
    smpp.addRecipient(0, "4470001");
    assertEquals("MSG1", smpp.sendMessage("first"));
    smpp.addRecipient(0, "4470002");
    smpp.addRecipient(1, "night-staff");
    assertEquals("MSG2", smpp.sendMessage("to several"));
    smpp.checkMessageStatus("MSG1");
    assertTrue(events.contains("status MSG1 2 0 2601011200000+"));
    smpp.replaceMessage("MSG1", "changed");
    smpp.cancelMessage("MSG1");
    smpp.checkLink();
    assertTrue(events.contains("1 enquire_link_resp ESME_ROK"));
    assertTrue(events.toString(), events.contains("in 4477>1000 hi"));
    smpp.disconnect();

    String[] expected = {"bind_transceiver", "submit_sm", "submit_multi", "query_sm", "replace_sm", "cancel_sm", "enquire_link", "deliver_sm_resp", "unbind"};
    assertEquals(expected.length, pdus.size());
    for (int i = 0; i < expected.length; i++) {
      assertEquals(expected[i], SmppEngine.commandName(SmppEngine.readInt(pdus.get(i), 4)));
    }
    // bind: system_id, password, system_type, interface version 3.4, ton, npi, address_range
    assertArrayEquals(StringUtil.concat(StringUtil.concat(cstr("esme"), cstr("secret")), new byte[] {0, 0x34, 0, 0, 0}), body(pdus.get(0)));
    // submit_multi: three destinations, the last a distribution list
    byte[] multi = body(pdus.get(2));
    assertEquals(3, multi[4]);
    assertEquals("night-staff", StringUtil.bytesToString(multi, 5 + 11 + 11 + 1, 11));
    assertEquals(2, multi[5 + 11 + 11]);
  }

  @Test
  public void submitSmEncodingAndServerErrors() throws Exception {
    smpp.setSenderAddress("100");
    smpp.setServiceType(1);
    smpp.setMessagePriority(2);
    smpp.addRecipient(0, "200");
    try {
      smpp.setMessagePriority(4);
      fail("priority 4 is out of range");
    } catch (ProtocolException e) {
      assertEquals(2, smpp.getMessagePriority());
    }
    smpp.sendMessage("Hi");
    byte[] expected = StringUtil.concat(StringUtil.concat(cstr("CMT"), new byte[] {0, 0}),
        StringUtil.concat(StringUtil.concat(cstr("100"), new byte[] {0, 0}),
        StringUtil.concat(cstr("200"), new byte[] {0, 0, 2, 0, 0, 1, 0, 0, 0, 2, 'H', 'i'})));
    byte[] pdu = pdus.get(1);
    assertEquals(16 + expected.length, SmppEngine.readInt(pdu, 0));
    assertEquals(0, SmppEngine.readInt(pdu, 8));
    assertEquals(2, SmppEngine.readInt(pdu, 12));
    assertArrayEquals(expected, body(pdu));

    cancelStatus = 0x11;
    try {
      smpp.cancelMessage("MSG1");
      fail("ESME_RCANCELFAIL must be reported");
    } catch (ProtocolException e) {
      assertEquals(0x11, e.getErrorCode());
      assertTrue(e.getMessage(), e.getMessage().contains("ESME_RCANCELFAIL"));
    }
    assertTrue(smpp.isIdle());
    smpp.disconnect();
  }

  @Test
  public void cimd2LoginSubmitToEachRecipientAndDeliver() throws Exception {
    final ServerSocket cimd = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    /** Every packet the CIMD2 peer received, without STX and ETX. */
    final List<String> packets = new Vector<String>();
    Thread t = new Thread() {
      public void run() {
        try {
          Socket s = cimd.accept();
          s.setSoTimeout(10000);
          InputStream in = s.getInputStream();
          OutputStream out = s.getOutputStream();
          StringBuilder b = new StringBuilder();
          int ids = 0;
          for (int c; (c = in.read()) >= 0; ) {
            if (c != 3) { b.append((char) c); continue; }
            String p = b.substring(1);
            b.setLength(0);
            packets.add(p);
            int op = Integer.parseInt(p.substring(0, 2));
            if (op > 50) continue;
            String reply = "";
            if (op == 1 && !p.contains("\t011:secret\t")) reply = "900:100\t901:Invalid login\t";
            if (op == 3) {
              // a message from the SMSC arrives before the answer to the fourth submit
              if (++ids == 4) out.write(StringUtil.toBytes("\u000220:002\t021:1000\t023:4477\t060:260101120100\t033:hi\t\u0003"));
              reply = "060:26010112000" + ids + "\t";
            }
            out.write(StringUtil.toBytes("\u0002" + (op + 50) + ":" + p.substring(3, 6) + "\t" + reply + "\u0003"));
            if (op == 2) break;
          }
          s.close();
        } catch (Exception closed) { }
      }
    };
    t.setDaemon(true);
    t.start();
    try {
      smpp.setRemotePort(cimd.getLocalPort());
      smpp.setProtocol(1);
      try {
        smpp.connect("esme", "wrong");
        fail("a wrong password must be refused");
      } catch (ProtocolException e) {
        assertEquals(100, e.getErrorCode());
        assertTrue(e.getMessage(), e.getMessage().contains("Invalid login"));
      }
      smpp.connect("esme", "secret");
      smpp.addRecipient(0, "4470001");
      smpp.addRecipient(0, "4470002");
      assertEquals("260101120001", smpp.sendMessage("first"));
      assertEquals("260101120003", smpp.sendMessage("second"));
      assertTrue(events.toString(), events.contains("in 4477>1000 hi"));
      smpp.disconnect();
      assertEquals(Arrays.asList("01:001\t010:esme\t011:wrong\t", "01:003\t010:esme\t011:secret\t",
          "03:005\t021:4470001\t056:14\t033:first\t", "03:007\t021:4470002\t056:14\t033:first\t",
          "03:009\t021:4470001\t056:14\t033:second\t", "03:011\t021:4470002\t056:14\t033:second\t",
          "70:002\t", "02:013\t"), packets);
    } finally {
      cimd.close();
    }
  }
}
