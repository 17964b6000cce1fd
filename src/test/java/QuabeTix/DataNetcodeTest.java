package QuabeTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Netcode job behind the licence check: MultiFormatCodec, as teltetix.Netcode joins it. As
 * there, the decoded data is the engine's encode buffer and the encoded data its decode buffer.
 */
public class DataNetcodeTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final String L1 = "ISO-8859-1";

  private static String encode(int format, String plain) throws Exception {
    MultiFormatCodec codec = new MultiFormatCodec(null, new Object());
    codec.setFormat(format);
    codec.setEncodeBuffer(plain.getBytes(L1));
    codec.encode();
    return new String(codec.getDecodeBuffer(), L1);
  }

  private static String decode(int format, String encoded) throws Exception {
    MultiFormatCodec codec = new MultiFormatCodec(null, new Object());
    codec.setFormat(format);
    codec.setDecodeBuffer(encoded.getBytes(L1));
    codec.decode();
    return new String(codec.getEncodeBuffer(), L1);
  }

  @Test
  public void encodesAndDecodesThePublishedExamples() throws Exception {
    // RFC 4648 section 10: Base64, Base32 and Base16
    String[] plain = {"", "f", "fo", "foo", "foob", "fooba", "foobar"};
    String[] b64 = {"", "Zg==", "Zm8=", "Zm9v", "Zm9vYg==", "Zm9vYmE=", "Zm9vYmFy"};
    String[] b32 = {"", "MY======", "MZXQ====", "MZXW6===", "MZXW6YQ=", "MZXW6YTB", "MZXW6YTBOI======"};
    String[] hex = {"", "66", "666f", "666f6f", "666f6f62", "666f6f6261", "666f6f626172"};
    for (int i = 0; i < plain.length; i++) {
      assertEquals(b64[i], encode(1, plain[i]));
      assertEquals(b32[i], encode(13, plain[i]));
      assertEquals(hex[i], encode(8, plain[i]));
      assertEquals(plain[i], decode(1, b64[i]));
      assertEquals(plain[i], decode(13, b32[i]));
      assertEquals(plain[i], decode(8, hex[i]));
    }
    assertEquals("-_8", encode(14, "\u00fb\u00ff"));
    assertEquals("\u00fb\u00ff", decode(14, "-_8"));
    // RFC 2152 (UTF-7), RFC 3492 / IDNA (Punycode)
    assertEquals("Item 3 is +AKM-1.", encode(12, "Item 3 is \u00a31."));
    assertEquals("Item 3 is \u00a31.", decode(12, "Item 3 is +AKM-1."));
    assertEquals("bcher-kva", encode(16, "b\u00fccher"));
    assertEquals("b\u00fccher", decode(16, "bcher-kva"));
    // hashes: RFC 1321, FIPS 180 and the RFC 2104 construction
    assertEquals("900150983cd24fb0d6963f7d28e17f72", encode(6, "abc"));
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", encode(7, "abc"));
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", encode(15, "abc"));
  }

  @Test
  public void eachOtherFormatGoesThereAndBack() throws Exception {
    String text = "Caf\u00e9 = 100% <b>&</b>\r\nline two";
    for (int format : new int[] {1, 2, 3, 5, 8, 9, 13, 14}) {
      assertEquals("format " + format, text, decode(format, encode(format, text)));
    }
    assertEquals("Caf=E9 =3D 100% <b>&</b>\r\nline two", encode(2, text));
    assertEquals("a%20b%26c", encode(3, "a b&c"));
    assertEquals("&lt;b&gt;&amp;", encode(9, "<b>&"));

    // UU (the "Cat" example) names its file; decoding reads the name back
    MultiFormatCodec uu = new MultiFormatCodec(null, new Object());
    uu.setFormat(0);
    uu.setFileName("cat.txt");
    uu.setFileMode("0644");
    uu.setEncodeBuffer("Cat".getBytes(L1));
    uu.encode();
    assertEquals("begin 0644 cat.txt\r\n#0V%T\r\n`\r\nend\r\n", new String(uu.getDecodeBuffer(), L1));
    MultiFormatCodec back = new MultiFormatCodec(null, new Object());
    back.setFormat(0);
    back.setDecodeBuffer(uu.getDecodeBuffer());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    back.setOutputStream(out);
    back.decode();
    assertEquals("Cat", out.toString(L1));
    assertEquals("cat.txt", back.getFileName());
  }

  @Test
  public void splitFilesKeepAllDataAndAMissingFirstPartIsAnError() throws Exception {
    File plain = tmp.newFile("in.txt");
    Files.write(plain.toPath(), "hello file".getBytes(L1));
    File encoded = new File(tmp.getRoot(), "out.b64");
    MultiFormatCodec codec = new MultiFormatCodec(null, new Object());
    codec.setFormat(1);
    codec.setOverwrite(true);
    codec.setMaxFileSize(4);
    codec.setOutputPath(plain.getPath());
    codec.setInputPath(encoded.getPath());
    codec.encode();
    assertEquals("aGVsbG8gZmlsZQ==", new String(Files.readAllBytes(encoded.toPath()), L1).trim());

    MultiFormatCodec dec = new MultiFormatCodec(null, new Object());
    dec.setFormat(1);
    dec.setInputPath(new File(tmp.getRoot(), "part??.b64").getPath());
    try {
      dec.decode();
      fail("a missing first part was read as empty");
    } catch (ProtocolException e) {
      assertEquals(4, e.getErrorCode());
    }
  }

  @Test
  public void filesAndProgressAndBrokenInput() throws Exception {
    File plain = tmp.newFile("plain.txt");
    File encoded = new File(tmp.getRoot(), "plain.b64");
    FileOutputStream fo = new FileOutputStream(plain);
    fo.write("hello file".getBytes(L1));
    fo.close();
    final List<Integer> progress = new ArrayList<Integer>();
    ProgressListener2 listener = new ProgressListener2() {
      public void fireError(int errorCode, String description) { }
      public void fireProgress(int percentDone) { progress.add(percentDone); }
    };
    // encode reads the DecodedFile and writes the EncodedFile; decode goes the other way
    MultiFormatCodec codec = new MultiFormatCodec(listener, new Object());
    codec.setFormat(1);
    codec.setProgressStep(1);
    codec.setOutputPath(plain.getPath());
    codec.setInputPath(encoded.getPath());
    codec.encode();
    assertEquals("aGVsbG8gZmlsZQ==", new String(Files.readAllBytes(encoded.toPath()), L1).trim());
    assertEquals(Integer.valueOf(0), progress.get(0));
    assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));

    MultiFormatCodec dec = new MultiFormatCodec(null, new Object());
    dec.setFormat(1);
    dec.setInputPath(encoded.getPath());
    dec.setOutputPath(plain.getPath());
    try {
      dec.decode();
      fail("an existing file was overwritten");
    } catch (ProtocolException e) {
      assertEquals(8, e.getErrorCode());
    }
    dec.setOverwrite(true);
    plain.delete();
    dec.decode();
    assertArrayEquals("hello file".getBytes(L1), Files.readAllBytes(plain.toPath()));

    try {
      decode(1, "Zm9v!YmFy");
      fail("a bad Base64 character was accepted");
    } catch (ProtocolException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("base64"));
    }
    String yenc = encode(5, "foobar");
    assertTrue(yenc, yenc.endsWith("crc32=9ef61f95"));
    try {
      decode(5, yenc.replace("crc32=9ef61f95", "crc32=9ef61f96"));
      fail("a bad yEnc checksum was accepted");
    } catch (ProtocolException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("CRC32"));
    }
  }
}
