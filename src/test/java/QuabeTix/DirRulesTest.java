package QuabeTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.unboundid.ldap.sdk.Filter;

import org.junit.Test;

/** The rules the Dns, Mx and Ldap jobs rest on: DNS record data with compressed names, LDAP filters. */
public class DirRulesTest {
  /** A reply header and question for example.com (the name at offset 12), then rdata. */
  private static byte[] message(int... rdata) {
    byte[] head = { 0, 1, (byte) 0x81, (byte) 0x80, 0, 1, 0, 1, 0, 0, 0, 0,
        7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 3, 'c', 'o', 'm', 0, 0, 1, 0, 1 };
    byte[] m = new byte[head.length + rdata.length];
    System.arraycopy(head, 0, m, 0, head.length);
    for (int i = 0; i < rdata.length; i++) m[head.length + i] = (byte) rdata[i];
    return m;
  }

  private static String field(int type, String name, int... rdata) {
    DnsRecord r = new DnsRecord(message(rdata), 29, rdata.length, "example.com", 1, type);
    return StringUtil.bytesToString(r.getFieldBytes(name));
  }

  @Test
  public void recordFieldsAreParsedWithCompressedNames() {
    assertEquals("192.0.2.1", field(1, "ADDRESS", 192, 0, 2, 1));
    assertEquals("2001:db8::1", field(28, "ADDRESS", 0x20, 1, 0x0d, 0xb8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1));
    assertEquals("10", field(15, "PREFERENCE", 0, 10, 4, 'm', 'a', 'i', 'l', 0xC0, 12));
    assertEquals("mail.example.com", field(15, "EXCHANGE", 0, 10, 4, 'm', 'a', 'i', 'l', 0xC0, 12));
    assertEquals("host.example.com", field(12, "PTRDNAME", 4, 'h', 'o', 's', 't', 0xC0, 12));
    assertEquals("v=spf1", field(16, "TXT", 6, 'v', '=', 's', 'p', 'f', '1'));
    // A pointer to itself or forward ends the name instead of looping.
    assertEquals("a", field(5, "CNAME", 1, 'a', 0xC0, 29));
  }

  @Test
  public void oneRecordGivesEachOfItsFields() {
    DnsRecord r = new DnsRecord(message(0, 5, 2, 'm', 'x', 0xC0, 12), 29, 7, "example.com", 1, 15);
    r.setFieldIndex(0);
    assertEquals("5", r.getFieldValue());
    r.setFieldIndex(1);
    assertEquals("mx.example.com", r.getFieldValue());
    assertEquals("5", StringUtil.bytesToString(r.getFieldBytes("preference")));
    try {
      r.getFieldBytes("TXT");
      fail();
    } catch (ProtocolException e) {
      assertEquals(221, e.getErrorCode());
    }
  }

  @Test
  public void ldapFiltersEncodeAsTheProtocolDefines() throws Exception {
    String[] filters = { "(cn=Babs Jensen)", "(&(objectClass=person)(|(sn=Jen*)(cn=*ab*c)))", "(!(uid=x))", "(cn=*)",
        "(age>=21)", "(age<=65)", "(name~=bob)", "(cn=a\\2ab)" };
    for (String f : filters) {
      assertArrayEquals(f, Filter.create(f).encode().encode(), new FilterParser(StringUtil.toBytes(f), 0).build().toBytes());
    }
    try {
      new FilterParser(StringUtil.toBytes("(cn=x"), 0).build();
      fail();
    } catch (ProtocolException e) {
      assertEquals(335, e.getErrorCode());
    }
  }
}
