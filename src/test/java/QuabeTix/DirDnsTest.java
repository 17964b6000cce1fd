package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Dns job behind the licence check: DnsClient with its own listener, against a DNS peer on 127.0.0.1 over UDP and TCP. */
public class DirDnsTest {
  private final List<String> responses = new ArrayList<String>();
  private DatagramSocket udp;
  private ServerSocket tcp;
  private int tcpQueries;
  private DnsClient dns;

  /** The answer to query: one record of the asked type, its owner name a pointer to the question. */
  static byte[] answer(byte[] query) {
    int qtype = query[query.length - 3] & 0xff;
    int[] rdata;
    switch (qtype) {
      case 1: rdata = new int[] { 192, 0, 2, 7 }; break;
      case 28: rdata = new int[] { 0x20, 1, 0x0d, 0xb8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7 }; break;
      case 15: rdata = new int[] { 0, 10, 4, 'm', 'a', 'i', 'l', 0xC0, 12 }; break;
      case 16: rdata = new int[] { 5, 'h', 'e', 'l', 'l', 'o' }; break;
      case 12: rdata = new int[] { 4, 'h', 'o', 's', 't', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'c', 'o', 'm', 0 }; break;
      default: rdata = null;
    }
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(query[0]); b.write(query[1]);
    b.write(0x85); b.write(rdata == null ? 0x83 : 0x80);
    byte[] counts = { 0, 1, 0, (byte) (rdata == null ? 0 : 1), 0, 0, 0, 0 };
    b.write(counts, 0, 8);
    b.write(query, 12, query.length - 12);
    if (rdata != null) {
      byte[] rr = { (byte) 0xC0, 12, 0, (byte) qtype, 0, 1, 0, 0, 0, 60, 0, (byte) rdata.length };
      b.write(rr, 0, rr.length);
      for (int v : rdata) b.write(v);
    }
    return b.toByteArray();
  }

  @Before
  public void setUp() throws Exception {
    InetAddress lo = InetAddress.getByName("127.0.0.1");
    tcp = new ServerSocket(0, 5, lo);
    udp = new DatagramSocket(tcp.getLocalPort(), lo);
    Thread u = new Thread() {
      public void run() {
        try {
          while (true) {
            DatagramPacket p = new DatagramPacket(new byte[512], 512);
            udp.receive(p);
            byte[] r = answer(StringUtil.copyRange(p.getData(), 0, p.getLength()));
            udp.send(new DatagramPacket(r, r.length, p.getAddress(), p.getPort()));
          }
        } catch (Exception closed) { }
      }
    };
    Thread t = new Thread() {
      public void run() {
        try {
          while (true) {
            Socket s = tcp.accept();
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            try {
              while (true) {
                byte[] q = new byte[in.readUnsignedShort()];
                in.readFully(q);
                byte[] r = answer(q);
                tcpQueries++;
                out.write(StringUtil.concat(StringUtil.intToBytes(r.length, 2), r));
                out.flush();
              }
            } catch (Exception eof) {
              s.close();
            }
          }
        } catch (Exception closed) { }
      }
    };
    u.setDaemon(true);
    t.setDaemon(true);
    u.start();
    t.start();
    dns = new DnsClient(new SecureEventListener() {
      public void fireError(int code, String d) { responses.add("error " + code); }
      public void fireResponse(int id, String host, int code, String text, boolean aa) { responses.add(host + " " + code + " " + aa); }
      public void fireSSLServerAuthentication(String h, int p, byte[] c, String s, String i, String st, boolean[] a) { }
      public void fireSSLStatus(String h, int p, String m) { }
    }, new Object());
    dns.setServer("127.0.0.1");
    dns.setDNSPort(tcp.getLocalPort());
    dns.setTimeout(10);
  }

  @After
  public void tearDown() throws Exception {
    udp.close();
    tcp.close();
  }

  private String ask(int type, String name, String field) {
    dns.setQueryType(type);
    dns.queryName(name);
    assertEquals(1, dns.getRecords().size());
    assertEquals(type == 100 ? 12 : type, ((DnsRecord) dns.getRecords().get(0)).getRecordType());
    return dns.getRecordValue(0, field);
  }

  private void recordsComeBack() {
    assertEquals("192.0.2.7", ask(1, "example.com", "ADDRESS"));
    assertEquals("2001:db8::7", ask(28, "example.com", "ADDRESS"));
    assertEquals("mail.example.com", ask(15, "example.com", "EXCHANGE"));
    assertEquals("hello", ask(16, "example.com", "TXT"));
    // a reverse query (100) asks for the PTR record of the in-addr.arpa name
    assertEquals("host.example.com", ask(100, "192.0.2.7", "PTRDNAME"));
    assertEquals("7.2.0.192.in-addr.arpa", ((DnsRecord) dns.getRecords().get(0)).getName());
  }

  @Test
  public void recordsComeBackOverUdp() throws Exception {
    recordsComeBack();
    assertEquals("example.com 0 true", responses.get(0));
    assertEquals(0, tcpQueries);
  }

  @Test
  public void recordsComeBackOverTcp() throws Exception {
    dns.setTransport(1);
    recordsComeBack();
    assertEquals(5, tcpQueries);
  }

  @Test
  public void aNameLongerThan127BytesIsAsked() throws Exception {
    assertEquals("192.0.2.7", ask(1, "a".repeat(60) + "." + "b".repeat(60) + ".example.com", "ADDRESS"));
  }

  @Test
  public void anIpv4MappedAddressKeepsItsPrefix() throws Exception {
    byte[] raw = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, (byte) 192, 0, 2, 7 };
    assertEquals("::ffff:192.0.2.7", StringUtil.bytesToString(new DnsRecord(raw, 0, 16, "example.com", 60, 28).getFieldBytes("ADDRESS")));
  }

  @Test
  public void aWksBitmapEndsWithItsRecord() throws Exception {
    byte[] raw = { (byte) 192, 0, 2, 7, 6, 0x40, -1 };
    DnsRecord wks = new DnsRecord(raw, 0, 6, "example.com", 60, 11);
    assertEquals("1", StringUtil.bytesToString(wks.getFieldBytes("SERVICEMAP")));
  }

  @Test
  public void aFieldOfAnUnlistedTypeIsAProtocolError() throws Exception {
    try {
      new DnsRecord(new byte[4], 0, 4, "example.com", 60, 99).getFieldBytes("ADDRESS");
      fail();
    } catch (ProtocolException e) {
      assertEquals(221, e.getErrorCode());
    }
  }

  @Test
  public void recordFieldsAreReadWhereTheyStand() throws Exception {
    // A6 two bytes into the reply: a 64-bit prefix, an 8-byte suffix, then the prefix name
    byte[] a6 = { 9, 9, 64, 0, 0, 0, 0, 0, 0, 0, 7, 3, 'n', 'e', 't', 0 };
    DnsRecord r = new DnsRecord(a6, 2, 14, "example.com", 60, 38);
    assertEquals("0000000000000007", StringUtil.bytesToString(r.getFieldBytes("ADDRESS_SUFFIX")));
    assertEquals("net", StringUtil.bytesToString(r.getFieldBytes("PREFIX_NAME")));
    r = new DnsRecord(StringUtil.concat(new byte[17], a6), 0, 17, "example.com", 60, 38);
    assertEquals("", StringUtil.bytesToString(r.getFieldBytes("PREFIX_NAME")));
    byte[] naptr = { 0, 100, 0, 10, 1, 'u', 7, 'E', '2', 'U', '+', 's', 'i', 'p', 3, '!', 'a', '!', 3, 's', 'i', 'p', 0 };
    r = new DnsRecord(naptr, 0, naptr.length, "example.com", 60, 35);
    assertEquals("u", StringUtil.bytesToString(r.getFieldBytes("FLAGS")));
    assertEquals("E2U+sip", StringUtil.bytesToString(r.getFieldBytes("SERVICES")));
    assertEquals("!a!", StringUtil.bytesToString(r.getFieldBytes("REGEXP")));
    assertEquals("sip", StringUtil.bytesToString(r.getFieldBytes("REPLACEMENT")));
    // a TXT record of two strings (a long SPF or DKIM record) gives both, joined
    byte[] txt = { 3, 'v', '=', 'x', 2, ' ', 'y' };
    assertEquals("v=x y", StringUtil.bytesToString(new DnsRecord(txt, 0, 7, "example.com", 60, 16).getFieldBytes("TXT")));
  }

  @Test
  public void aJsonReplyKeepsItsAuthorityRecords() throws Exception {
    dns.setTransport(3);
    dns.getConfigProperty("DoHMethod=2");
    dns.dispatchData(StringUtil.toBytes("{\"Status\":0,\"Question\":[{\"name\":\"example.com.\",\"type\":1}],\"Answer\":[],"
        + "\"Authority\":[{\"name\":\"example.com.\",\"type\":2,\"TTL\":60,\"data\":\"ns.example.com.\"}]}"), "127.0.0.1", 443);
    dns.setRecordSection(1);
    assertEquals(1, dns.getRecords().size());
  }

  @Test
  public void anAnswerWithoutRecordsIsReportedAsNoRecords() throws Exception {
    dns.setQueryType(2);
    dns.queryName("example.com");
    assertEquals(100, dns.getStatusCode());
    assertEquals("No records were found.", dns.getStatus());
    assertEquals(0, dns.getRecords().size());
  }
}
