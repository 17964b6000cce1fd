package QuabeTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;

/** MimeMessage as the Mime component joins it: a multipart message parsed into parts and built back. */
public class NetMimeTest {
  private static final String HEADERS = "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"XyZ\"\r\n";
  private static final String BODY = "\r\n--XyZ\r\nContent-Type: text/plain; charset=utf-8\r\n\r\nHello part one\r\n"
      + "--XyZ\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\n"
      + "Content-Disposition: attachment; filename=\"a.bin\"\r\n\r\nAAEC/w==\r\n--XyZ--\r\n";

  private static MimeMessage load(String headers, byte[] body) throws Exception {
    MimeMessage m = new MimeMessage(null, new Object());
    m.setHeaderText(headers);
    m.setData(body);
    m.loadData();
    return m;
  }

  @Test
  public void parsesPartsAndHeadersAndBuildsBack() throws Exception {
    MimeMessage m = load(HEADERS, StringUtil.toBytes(BODY));
    assertEquals("XyZ", m.getBoundary());
    Vector parts = m.getParts();
    assertEquals(2, parts.size());
    AttachmentBase text = (AttachmentBase) parts.get(0);
    AttachmentBase bin = (AttachmentBase) parts.get(1);
    assertEquals("text/plain", text.getContentType());
    assertEquals("utf-8", text.getCharset());
    assertEquals("Hello part one", StringUtil.bytesToString(m.getPartBody(0)));
    assertEquals("a.bin", bin.getFileName());
    assertArrayEquals(new byte[] { 0, 1, 2, (byte) 0xff }, m.getPartBody(1));

    // built back: a new message from the same parts, saved and parsed again
    m.saveData();
    MimeMessage again = load(m.getHeaderText(), m.getData());
    assertEquals(2, again.getParts().size());
    assertEquals("Hello part one", StringUtil.bytesToString(again.getPartBody(0)));
    assertArrayEquals(new byte[] { 0, 1, 2, (byte) 0xff }, again.getPartBody(1));
    assertEquals("attachment", ((AttachmentBase) again.getParts().get(1)).getDisposition());
  }

  @Test
  public void missingClosingBoundaryIsRefusedUnlessAllowed() throws Exception {
    String cut = "\r\n--XyZ\r\nContent-Type: text/plain\r\n\r\nno end";
    try {
      load(HEADERS, StringUtil.toBytes(cut));
      fail("a part with no closing boundary was accepted");
    } catch (ProtocolException expected) {
      assertEquals(282, expected.getErrorCode());
    }
    MimeMessage m = new MimeMessage(null, new Object());
    m.setAllowMissingBoundary(true);
    m.setHeaderText(HEADERS);
    m.setData(StringUtil.toBytes(cut));
    m.loadData();
    assertEquals("no end", StringUtil.bytesToString(m.getPartBody(0)));
  }

  @Test
  public void foldedHeaderLinesKeepTheirBreak() {
    Vector out = new Vector();
    MimeHeaders.parseInto(out, "Subject: one\r\n two\r\nX-A: b\r\n");
    assertEquals(2, out.size());
    assertEquals("one\r\n two", ((HeaderField) out.get(0)).getValue());
    assertTrue(MimeHeaders.containsName(out, "x-a"));
  }
}
