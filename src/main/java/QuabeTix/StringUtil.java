package QuabeTix;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Static text and byte helpers shared by the library. Without a named charset, text and bytes map
 * one char to one byte (ISO-8859-1), so protocol data passes through unchanged.
 */
public class StringUtil {
  static final byte[] LINE_BREAK = { 13, 10 };
  static final byte[] WHITESPACE = { 32 };
  static final byte[] WHITESPACE_ALT = { 9 };

  private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
  private static final Charset UTF8 = Charset.forName("UTF-8");

  public static byte[] toBytes(String s) {
    return s == null ? new byte[0] : s.getBytes(LATIN1);
  }

  public static String bytesToString(byte[] b) {
    return b == null ? "" : new String(b, LATIN1);
  }

  public static String bytesToString(byte[] b, int offset, int length) {
    return new String(b, offset, length, LATIN1);
  }

  /**
   * An empty charset name falls back to one byte per char.
   */
  public static byte[] encodeCharset(String s, String charset) {
    if (charset == null || charset.length() == 0) return toBytes(s);
    return s.getBytes(Charset.forName(charset));
  }

  public static String decodeCharset(byte[] b, String charset) {
    return decodeCharset(b, 0, b.length, charset);
  }

  public static String decodeCharset(byte[] b, int offset, int length, String charset) {
    if (charset == null || charset.length() == 0) return bytesToString(b, offset, length);
    return new String(b, offset, length, Charset.forName(charset));
  }

  /**
   * True when the bytes are well-formed UTF-8.
   */
  public static boolean isUtf8(byte[] b) {
    try {
      UTF8.newDecoder().decode(java.nio.ByteBuffer.wrap(b));
      return true;
    } catch (java.nio.charset.CharacterCodingException e) {
      return false;
    }
  }

  public static String decodeUtf8(byte[] b) {
    return new String(b, UTF8);
  }

  /**
   * Text of a received body for a parser: UTF-8 when the bytes are well-formed UTF-8, else one byte per char.
   */
  public static String normalizeInput(byte[] b) {
    return isUtf8(b) ? decodeUtf8(b) : bytesToString(b);
  }

  public static byte[] copyRange(byte[] b, int offset, int length) {
    byte[] r = new byte[length];
    System.arraycopy(b, offset, r, 0, length);
    return r;
  }

  public static byte[] nonNull(byte[] b) {
    return b == null ? new byte[0] : b;
  }

  public static boolean bytesEqual(byte[] a, byte[] b) {
    return java.util.Arrays.equals(a, b);
  }

  /** Four bytes, most significant first. */
  public static byte[] intToBytes(int value) {
    return longToBytes(value, 4);
  }

  /** The low count bytes of value, most significant first. */
  public static byte[] intToBytes(int value, int count) {
    return longToBytes(value, count);
  }

  /** The low count bytes of value, most significant first. */
  public static byte[] longToBytes(long value, int count) {
    byte[] r = new byte[count];
    for (int i = count - 1; i >= 0; i--) {
      r[i] = (byte) value;
      value >>>= 8;
    }
    return r;
  }

  /** The first four bytes, most significant first. */
  public static int toInt(byte[] b) {
    return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
  }

  /** The low count bytes of value as hex digits, two per byte. */
  public static String toHex(long value, int count, boolean upperCase) {
    String digits = upperCase ? "0123456789ABCDEF" : "0123456789abcdef";
    char[] r = new char[count * 2];
    for (int i = r.length - 1; i >= 0; i--) {
      r[i] = digits.charAt((int) (value & 0xf));
      value >>>= 4;
    }
    return new String(r);
  }

  public static long parseHex(String s) {
    return Long.parseLong(s, 16);
  }

  public static long parseHexLong(String s) {
    // Reads the digits as an unsigned 64-bit value.
    return Long.parseUnsignedLong(s, 16);
  }

  public static long parseNumber(String s) {
    return Long.parseLong(s.trim());
  }

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isBlank(String s) {
    return s == null || s.trim().length() == 0;
  }

  /** Null-safe; two nulls are equal. */
  public static boolean equalsIgnoreCase(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  public static boolean textEquals(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean isSameName(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static String substring(String s, int begin, int end) {
    return s.substring(begin, end);
  }

  public static String dropFirst(String s, int count) {
    return s.substring(count);
  }

  public static String substring(CharSequence s, int begin, int end) {
    return s.subSequence(begin, end).toString();
  }

  /** Null-safe, case-sensitive. */
  public static boolean matches(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  /** A null value becomes "". */
  public static String normalize(String s) {
    return s == null ? "" : s;
  }

  public static String toHexString(int value) {
    return Integer.toHexString(value);
  }

  /** Left-pads with '0' to at least width chars. */
  public static String padLeft(int width, String s) {
    StringBuffer sb = new StringBuffer();
    for (int i = s.length(); i < width; i++) sb.append('0');
    return sb.append(s).toString();
  }

  /** The random token as it is. */
  public static String formatRandomToken(String token) {
    return token;
  }

  /** A copy of the array; null stays null. */
  public static byte[] copyBytes(byte[] b) {
    return b == null ? null : b.clone();
  }

  /**
   * Splits at each occurrence of separator; with trim each piece is trimmed.
   */
  /** As split(s, separator, trim); with dropEmpty the empty pieces are left out. */
  public static String[] split(String s, String separator, boolean trim, boolean dropEmpty) {
    String[] all = split(s, separator, trim);
    if (!dropEmpty) return all;
    Vector parts = new Vector();
    for (int k = 0; k < all.length; k++) {
      if (all[k].length() > 0) parts.addElement(all[k]);
    }
    String[] r = new String[parts.size()];
    parts.copyInto(r);
    return r;
  }

  /** Splits a path at each separator, leaving out the empty pieces. */
  public static String[] split(String s, String separator) {
    return split(s, separator, false, true);
  }

  public static String[] split(String s, String separator, boolean trim) {
    Vector parts = new Vector();
    int start = 0;
    int i;
    while ((i = s.indexOf(separator, start)) != -1) {
      parts.addElement(s.substring(start, i));
      start = i + separator.length();
    }
    parts.addElement(s.substring(start));
    String[] r = new String[parts.size()];
    for (int k = 0; k < r.length; k++) {
      r[k] = (String) parts.elementAt(k);
      if (trim) r[k] = r[k].trim();
    }
    return r;
  }
  /** count bytes at offset, most significant first. */
  public static int readBigEndian(byte[] b, int offset, int count) {
    int r = 0;
    for (int i = 0; i < count; i++) r = (r << 8) | (b[offset + i] & 0xff);
    return r;
  }

  /** count bytes at offset, least significant first, unsigned. */
  public static long readLittleEndian(byte[] b, int offset, int count) {
    long r = 0;
    for (int i = count - 1; i >= 0; i--) r = (r << 8) | (b[offset + i] & 0xff);
    return r;
  }

  /** The low count bytes of value at offset, least significant first. */
  public static void writeLittleEndian(long value, byte[] b, int offset, int count) {
    for (int i = 0; i < count; i++) {
      b[offset + i] = (byte) value;
      value >>>= 8;
    }
  }

  /** A binary GUID in its text form; the first three groups are stored least significant first. */
  public static String guidToString(byte[] g) {
    return toHex(readLittleEndian(g, 0, 4), 4, false) + "-" + toHex(readLittleEndian(g, 4, 2), 2, false) + "-"
        + toHex(readLittleEndian(g, 6, 2), 2, false) + "-" + toHex(readBigEndian(g, 8, 2), 2, false) + "-"
        + toHex(((long) readBigEndian(g, 10, 2) << 32) | (readBigEndian(g, 12, 4) & 0xffffffffL), 6, false);
  }

  /** The binary GUID of its text form (see guidToString). */
  public static byte[] stringToGuid(String s) {
    String h = s.replace("{", "").replace("}", "").replace("-", "");
    byte[] g = new byte[16];
    writeLittleEndian(parseHexLong(h.substring(0, 8)), g, 0, 4);
    writeLittleEndian(parseHexLong(h.substring(8, 12)), g, 4, 2);
    writeLittleEndian(parseHexLong(h.substring(12, 16)), g, 6, 2);
    for (int i = 8; i < 16; i++) g[i] = (byte) Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
    return g;
  }

  /** The bytes from offset as hex digits, two per byte. */
  public static String readRange(byte[] b, int offset, int count) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < count && offset + i < b.length; i++) sb.append(toHex(b[offset + i], 1, false));
    return sb.toString();
  }

  public static boolean isAscii(String s) {
    for (int i = 0; i < s.length(); i++) if (s.charAt(i) > 127) return false;
    return true;
  }

  public static boolean hasNonAscii(String s) {
    return !isAscii(s);
  }

  public static boolean hasHighBytes(byte[] b) {
    for (int i = 0; i < b.length; i++) if (b[i] < 0) return true;
    return false;
  }

  public static byte[] toUtf8(String s) {
    return s.getBytes(UTF8);
  }

  /** Bytes in the platform's charset. */
  public static byte[] toLocalBytes(String s) {
    return s.getBytes();
  }

  public static String fromLocalBytes(byte[] b) {
    return new String(b);
  }

  /** Null-safe: null becomes "". */
  public static String trim(String s) {
    return s == null ? "" : s.trim();
  }

  /** Drops white space and the given chars at both ends. */
  public static String trim(String s, char[] chars) {
    return trimEnd(trimStart(s, chars), chars);
  }

  /** Drops white space and the given chars at the end. */
  public static String trimEnd(String s, char[] chars) {
    int end = s.length();
    while (end > 0 && (s.charAt(end - 1) <= ' ' || new String(chars).indexOf(s.charAt(end - 1)) != -1)) end--;
    return s.substring(0, end);
  }

  private static String trimStart(String s, char[] chars) {
    int start = 0;
    while (start < s.length() && (s.charAt(start) <= ' ' || new String(chars).indexOf(s.charAt(start)) != -1)) start++;
    return s.substring(start);
  }

  public static byte[] concat(byte[] a, byte[] b) {
    byte[] r = new byte[a.length + b.length];
    System.arraycopy(a, 0, r, 0, a.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  /** URL-safe base64, as a DNS query travels in a DoH GET. */
  public static String encodeBase64(byte[] b) {
    return java.util.Base64.getUrlEncoder().encodeToString(b);
  }

  /** One octet of a dotted IPv4 address; anything else throws. */
  public static String toOctetLabel(String s) {
    int v = Integer.parseInt(s.trim());
    if (v < 0 || v > 255) throw new NumberFormatException(s);
    return String.valueOf(v);
  }

  /** Text in one of the codec formats (1 base64, 8 hex, 14 base64url) of its ISO-8859-1 bytes. */
  public static String base64Encode(int format, String s) {
    byte[] b = toBytes(s);
    switch (format) {
      case 1: return java.util.Base64.getEncoder().encodeToString(b);
      case 8: return bytesToHex(b);
      case 14: return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
      default: throw new ProtocolException(19, "The current format does not support encoding.");
    }
  }

  /** Standard base64 (RFC 4648 alphabet, padded), as ASCII bytes. */
  public static byte[] base64Encode(byte[] b) {
    return java.util.Base64.getEncoder().encode(b);
  }

  /** Decodes standard base64; line breaks and other whitespace are skipped. */
  public static byte[] base64Decode(byte[] b) {
    return java.util.Base64.getMimeDecoder().decode(b);
  }

  public static byte[] toAsciiBytes(String s) {
    return toBytes(s);
  }

  public static String toAsciiString(byte[] b) {
    return bytesToString(b);
  }

  public static byte[] getBytes(String s) {
    return toBytes(s);
  }

  /** Lower-case hex, two digits a byte. */
  public static String bytesToHex(byte[] b) {
    StringBuilder sb = new StringBuilder(b.length * 2);
    for (int i = 0; i < b.length; i++) sb.append(byteToHex(b[i]));
    return sb.toString();
  }

  public static String byteToHex(byte b) {
    return toHex(b & 0xFF, 1, false);
  }

  public static byte[] hexToBytes(String s) {
    s = s.trim();
    byte[] r = new byte[s.length() / 2];
    for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return r;
  }

  /** True when b is text in the hex form of encode(8, ...): an even, non-zero count of hex digits. */
  public static boolean needsConversion(byte[] b) {
    if (b == null || b.length == 0 || b.length % 2 != 0) return false;
    for (int i = 0; i < b.length; i++) if (Character.digit((char) (b[i] & 0xFF), 16) < 0) return false;
    return true;
  }

  /** The bytes back from a form of encode(int, byte[]); 8 is hex. */
  public static byte[] convert(int format, byte[] b) {
    if (format == 8) return hexToBytes(bytesToString(b));
    throw new ProtocolException(19, "The current format does not support decoding.");
  }

  /** The bytes as text, with control and non-ASCII bytes shown as '.'. */
  public static String toPrintable(byte[] b) {
    StringBuilder sb = new StringBuilder(b.length);
    for (int i = 0; i < b.length; i++) {
      int c = b[i] & 0xFF;
      sb.append(c >= 32 && c < 127 ? (char) c : '.');
    }
    return sb.toString();
  }

  /** True when both arrays hold the same bytes. */
  public static boolean bytesMatch(byte[] a, byte[] b) {
    return java.util.Arrays.equals(a, b);
  }

  /** The number with at least minDigits digits, zero-padded on the left. */
  public static String formatNumber(long value, int minDigits) {
    StringBuilder sb = new StringBuilder(Long.toString(Math.abs(value)));
    while (sb.length() < minDigits) sb.insert(0, '0');
    return value < 0 ? "-" + sb : sb.toString();
  }

  /**
   * The bytes in one of the codec formats: 1 base64, 3 URL (percent) encoding, 8 lower-case hex, 14 base64url; 6, 7 and 15
   * give the raw MD5, SHA-1 and SHA-256 digest.
   */
  public static byte[] encode(int format, byte[] b) {
    try {
      switch (format) {
        case 1: return java.util.Base64.getEncoder().encode(b);
        case 3: {
          StringBuilder sb = new StringBuilder();
          for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '~') sb.append((char) c);
            else sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
          }
          return toBytes(sb.toString());
        }
        case 6: return java.security.MessageDigest.getInstance("MD5").digest(b);
        case 7: return java.security.MessageDigest.getInstance("SHA-1").digest(b);
        case 8: return toBytes(bytesToHex(b));
        case 14: return java.util.Base64.getUrlEncoder().withoutPadding().encode(b);
        case 15: return java.security.MessageDigest.getInstance("SHA-256").digest(b);
        default: throw new ProtocolException(19, "The current format does not support encoding.");
      }
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new ProtocolException(e);
    }
  }

  /** The UTF-8 bytes of the text in one of the formats of encode(int, byte[]), as text. */
  public static String encode(int format, String s) {
    return bytesToString(encode(format, s == null ? new byte[0] : s.getBytes(UTF8)));
  }

  /** The text decoded from one of the formats of encode(int, String); 3 is URL (percent) encoding, '+' standing for a space. */
  public static String decode(int format, String s) {
    if (format != 3) throw new ProtocolException(19, "The current format does not support decoding.");
    try {
      return java.net.URLDecoder.decode(s, "UTF-8");
    } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
      throw new ProtocolException(e);
    }
  }

  /** True for a text/* content type. */
  public static boolean isTextualType(String contentType) {
    return contentType != null && contentType.trim().toLowerCase().startsWith("text/");
  }

  /** True off Android (no release given), where the Windows registry may be read. */
  public static boolean isAtLeast(String androidRelease) {
    return isNullOrEmpty(androidRelease);
  }

  /** PEM text (ISO-8859-1 bytes) of der under the given label, base64 in 64-character lines. */
  public static byte[] toPem(byte[] der, String label) {
    StringBuilder sb = new StringBuilder("-----BEGIN " + label + "-----\n");
    String b64 = java.util.Base64.getEncoder().encodeToString(der);
    for (int i = 0; i < b64.length(); i += 64) sb.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
    return toBytes(sb.append("-----END ").append(label).append("-----\n").toString());
  }

  /** The decoded body of the first PEM block with the label (any label when null); other input is returned as given. */
  public static byte[] fromPem(byte[] pem, String label) {
    String text = bytesToString(pem);
    int begin = text.indexOf(label == null ? "-----BEGIN " : "-----BEGIN " + label + "-----");
    if (begin < 0) return pem;
    int start = text.indexOf('\n', text.indexOf("-----", begin + 5) + 5);
    int end = text.indexOf("-----END", start);
    if (start < 0 || end < 0) return pem;
    return decodeBase64(text.substring(start, end));
  }

  /** Decodes standard base64 text; line breaks and other whitespace are skipped. */
  public static byte[] decodeBase64(String s) {
    return base64Decode(toBytes(s.replaceAll("\\s", "")));
  }

  /** Standard base64 (RFC 4648 alphabet, padded). */
  public static String toBase64(byte[] b) {
    return java.util.Base64.getEncoder().encodeToString(b);
  }

  /** True when b is non-empty base64 text (base64 alphabet, padding and whitespace only). */
  public static boolean isBase64(byte[] b) {
    if (b == null || b.length == 0) return false;
    for (int i = 0; i < b.length; i++) {
      int c = b[i] & 0xFF;
      if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '+' || c == '/' || c == '=' || c == '\r' || c == '\n' || c == ' ' || c == '\t')) return false;
    }
    return true;
  }

  /** True when b holds a byte that is neither printable ASCII nor whitespace. */
  public static boolean isBinary(byte[] b) {
    for (int i = 0; i < b.length; i++) {
      int c = b[i] & 0xFF;
      if ((c < 32 && c != '\r' && c != '\n' && c != '\t') || c > 126) return true;
    }
    return false;
  }

  /** The value, or "" for null. */
  public static String normalizeValue(String s) {
    return s == null ? "" : s;
  }

  /** Percent-encodes (UTF-8) every character of a URL that is not unreserved or a delimiter. */
  public static String encodeUrl(String s) {
    StringBuilder sb = new StringBuilder();
    byte[] b = encodeCharset(s, "UTF-8");
    for (int i = 0; i < b.length; i++) {
      int c = b[i] & 0xFF;
      if (c > 32 && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0) sb.append((char) c);
      else sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
    }
    return sb.toString();
  }

  /** True when s contains part, compared without regard to case. */
  public static boolean containsIgnoreCase(String s, String part) {
    return s.toLowerCase().indexOf(part.toLowerCase()) >= 0;
  }

  /** Extra header lines as sent: "" for null, else ending in CRLF so more lines can follow. */
  public static String formatHeaders(String s) {
    if (s == null || s.length() == 0) return "";
    return s.endsWith("\r\n") ? s : s + "\r\n";
  }
}
