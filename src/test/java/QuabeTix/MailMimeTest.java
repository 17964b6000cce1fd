package QuabeTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import teltetix.DefaultMimeEventListener;
import teltetix.Mime;
import teltetix.MimeHeaderEvent;

/** The Mime job through its engine, joined as the Mime wrapper joins it (the wrapper is its listener). */
public class MailMimeTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final List<String> headers = new ArrayList<>();

  private MimeMessage engine() throws Exception {
    Mime wrapper = new Mime();
    wrapper.addMimeEventListener(new DefaultMimeEventListener() {
      @Override public void header(MimeHeaderEvent e) { headers.add(e.partIndex + ":" + e.field); }
    });
    return new MimeMessage(wrapper, wrapper);
  }

  @Test
  public void textAndFilePartsEncodeAndDecodeThroughStringFileAndStream() throws Exception {
    File att = tmp.newFile("pic.bin");
    byte[] bin = new byte[300];
    for (int i = 0; i < bin.length; i++) bin[i] = (byte) i;
    Files.write(att.toPath(), bin);

    MimeMessage out = engine();
    AttachmentBase text = new AttachmentBase(StringUtil.toBytes("Hello MIME"));
    text.setContentType("text/plain");
    out.addPart(text);
    AttachmentBase file = new AttachmentBase();
    file.attachFile(att.getPath(), false);
    out.addPart(file);

    // to a stream, back from a stream
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    out.saveStream(bo);
    String head = out.getHeaderText();
    assertTrue(head, head.contains("multipart/"));
    MimeMessage in = engine();
    in.setHeaderText(head);
    in.loadStream(new ByteArrayInputStream(bo.toByteArray()));
    assertEquals(2, in.getParts().size());
    assertEquals("Hello MIME", StringUtil.bytesToString(in.getPartBody(0)));
    assertArrayEquals(bin, in.getPartBody(1));
    assertEquals("pic.bin", ((AttachmentBase) in.getParts().get(1)).getFileName());
    assertTrue(headers.toString(), headers.contains("0:Content-Type"));

    // to a file, back from a file
    File msg = new File(tmp.getRoot(), "msg.eml");
    out.setData(StringUtil.toBytes(msg.getPath()));
    out.saveFile();
    assertTrue(msg.length() > 300);
    MimeMessage fromFile = engine();
    fromFile.setHeaderText(out.getHeaderText());
    fromFile.setData(StringUtil.toBytes(msg.getPath()));
    fromFile.loadFile();
    assertArrayEquals(bin, fromFile.getPartBody(1));

    // to a string, back from a string
    out.saveData();
    MimeMessage fromString = engine();
    fromString.setHeaderText(out.getHeaderText());
    fromString.setData(out.getData());
    fromString.loadData();
    assertEquals("Hello MIME", StringUtil.bytesToString(fromString.getPartBody(0)));
  }

  @Test
  public void messageWrittenTheUsualWayDecodesIntoItsParts() throws Exception {
    MimeMessage in = engine();
    in.setData(StringUtil.toBytes("MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
        + "--b1\r\nContent-Type: text/plain\r\n\r\nFirst\r\n"
        + "--b1\r\nContent-Type: text/plain\r\n\r\nSecond\r\n--b1--\r\n"));
    in.loadData();
    assertEquals(2, in.getParts().size());
    assertEquals("First", StringUtil.bytesToString(in.getPartBody(0)));
    assertEquals("Second", StringUtil.bytesToString(in.getPartBody(1)));
    assertEquals("[-1:MIME-Version, -1:Content-Type, 0:Content-Type, 1:Content-Type]", headers.toString());
  }

  @Test
  public void savingToTheCallersStreamLeavesItOpen() throws Exception {
    MimeMessage out = engine();
    out.addPart(new AttachmentBase(StringUtil.toBytes("x")));
    File f = tmp.newFile("s.eml");
    try (FileOutputStream fo = new FileOutputStream(f)) {
      out.saveStream(fo);
      fo.write('!');
    }
    assertTrue(new String(Files.readAllBytes(f.toPath()), "US-ASCII").endsWith("--\r\n!"));
  }
}
