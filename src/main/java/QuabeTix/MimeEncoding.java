/*
 * Builds and parses MIME header text. encodeHeader splits a value into runs by charset at blanks
 * and quotes, and hands each run to encodeFolded. encodeFolded writes plain words or base64
 * encoded words and relies on appendLine to fold at a length limit. decodeWords reverses this in
 * two passes: it expands encoded words, then raw ISO-2022-JP escape runs. Each instance also holds
 * a charset and a fallback charset chosen by a mode, which the decode and encodeBytes helpers use.
 */
package QuabeTix;

import java.util.Locale;
import java.util.Vector;

class MimeEncoding extends StringUtil {
  private static Vector charsetNames = new Vector();
  
  private int mode;
  private Vector charsetList = new Vector();
  private String charset;
  private String fallbackCharset;
  
  static {
    charsetNames.addElement("");
    charsetNames.addElement("US-ASCII");
  }
  
  /**
   * A Japan or Japanese default locale selects mode 1 and any other locale mode 0. When false is
   * passed, setMode never runs: mode stays 0, both charsets stay null and charsetList stays empty
   * until setMode or reset is called.
   */
  public MimeEncoding(boolean setFromLocale) {
    if (setFromLocale) {
      Locale locale = Locale.getDefault();
      if (locale.equals(Locale.JAPAN) || locale
        .equals(Locale.JAPANESE)) {
        setMode(1);
      } else {
        setMode(0);
      } 
    } 
  }
  
  public MimeEncoding() {
    this(true);
  }
  
  void setMode(int mode) {
    // Out-of-range modes fall back to 0, so setMode(5) acts as setMode(0). Mode 0 leaves charset
    // null, which turns setCharsetFromType into a no-op; mode 1 sets it to empty so a content type
    // can fill it.
    this.mode = (mode < 0 || mode >= 2) ? 0 : mode;
    this.charsetList = new Vector();
    switch (this.mode) {
      case 0:
        this.charset = null;
        this.fallbackCharset = null;
        this.charsetList.addElement("");
        this.charsetList.addElement("US-ASCII");
        return;
      case 1:
        this.fallbackCharset = "ISO-2022-JP";
        this.charset = "";
        this.charsetList.addElement("");
        this.charsetList.addElement("US-ASCII");
        this.charsetList.addElement("ISO-2022-JP");
        return;
    } 
  }
  
  int getMode() {
    return this.mode;
  }
  
  void reset() {
    // Restores the current mode's defaults, dropping charsets set since.
    setMode(this.mode);
  }
  
  /**
   * Joins the two charsets with a slash and omits the fallback when it is empty or equal to
   * charset. UTF-8 with ISO-2022-JP gives "UTF-8/ISO-2022-JP"; an empty charset with ISO-2022-JP
   * gives "ISO-2022-JP".
   */
  String getCharsetPair() {
    String pair = (this.charset == null) ? "" : this.charset;
    if (this.fallbackCharset != null && this.fallbackCharset
      .length() > 0 && !pair.equals(this.fallbackCharset)) {
      if (pair.length() > 0)
        pair = pair + "/"; 
      pair = pair + this.fallbackCharset;
    } 
    return pair;
  }
  
  void setCharsetPair(String charsetpair) {
    if (charsetpair == null)
      charsetpair = ""; 
    // Splits at the first slash: "A/B" sets charset A and fallback B. "A" alone sets both to A,
    // and null sets both to empty.
    int i = charsetpair.indexOf("/");
    this.charset = (i == -1) ? charsetpair : charsetpair
      .substring(0, i);
    if (i != -1)
      charsetpair = charsetpair.substring(i + 1); 
    this.fallbackCharset = charsetpair;
  }
  
  String getCharset() {
    return (this.charset == null) ? "" : this.charset;
  }
  
  void setCharset(String s) {
    this.charset = s;
  }
  
  void setFallbackCharset(String s) {
    this.fallbackCharset = (s == null) ? "" : s;
  }
  
  String getFallbackCharset() {
    return (this.fallbackCharset == null) ? "" : this.fallbackCharset;
  }
  
  String encode(String value, int lineLength) {
    // lineLength acts as the fold limit. With no fallback, non-ASCII words are encoded as UTF-8.
    return encodeHeader("", value, lineLength, "");
  }
  
  String encodeWithCharset(String name, String value, int lineLength) {
    return encodeHeader(name, value, lineLength, (this.fallbackCharset == null) ? "" : this.fallbackCharset);
  }
  
  // Appends the bytes and, once the line grows past max, folds it at the last whitespace.
  private static int appendLine(ByteBuilder sb, byte[] s, int lineLength, int max) {
    sb.append(s);
    lineLength += s.length;
    // Folding needs a blank already in the builder; with none, the long line stays and its grown
    // length is returned.
    if (lineLength > max) {
      int k1 = Math.max(sb.lastIndexOf(WHITESPACE), sb.lastIndexOf(WHITESPACE_ALT));
      if (k1 < 0)
        return lineLength; 
      // Walks back over blanks before the fold point. Reaching CR or LF first means only blanks
      // follow a line break, so no fold is made there.
      for (int k = k1 - 1; k > 0; k--) {
        byte b = sb.byteAt(k);
        if (b == 10 || b == 13)
          return lineLength;
        if (b != 9 && b != 32)
          break;
      } 
      // The tail from k1 moves after LINE_BREAK, so the blank begins the continuation line and the
      // tail's length becomes the new running count.
      byte[] rest = sb.tail(k1);
      sb.truncate(k1).append(LINE_BREAK).append(rest);
      return rest.length;
    } 
    return lineLength;
  }
  
  // Writes plain text word by word, or other charsets as base64 encoded words.
  private static void encodeFolded(ByteBuilder sb, String s, String ch, String ch2, int max) {
    // Adding 2 steps past the last LINE_BREAK; a result of 1 means there is none, so the whole
    // builder counts as the current line.
    int l = sb.lastIndexOf(LINE_BREAK) + 2;
    if (l == 1)
      l = 0; 
    int offset = 0;
    int lineLength = sb.length() - l;
    if (ch.equals("") || ch.equals("US-ASCII")) {
      StringBuffer word = new StringBuffer();
      for (; offset < s.length(); offset++) {
        char c = s.charAt(offset);
        // A blank or line break closes the current word and opens the next, so words carry their
        // leading blank and folds fall before them.
        switch (c) {
          case '\t':
          case '\n':
          case '\r':
          case ' ':
            lineLength = appendLine(sb, toBytes(word.toString()), lineLength, max);
            word = new StringBuffer("" + c);
            continue;
        } 
        word.append(c);
      } 
      appendLine(sb, toBytes(word.toString()), lineLength, max);
    } else {
      ByteBuilder line = new ByteBuilder();
      MultiFormatCodec add = new MultiFormatCodec(null, new Object());
      add.setFormat(1);
      add.setBase64LineBreak(false);
      char c;
      // With no previous run charset, a leading blank stays raw. After another run, the first
      // encoded word is preceded by WHITESPACE.
      if (ch2.equals("")) {
        c = s.charAt(0);
        switch (c) {
          case ' ':
          case '\t':
            // a leading blank is written as it is
            lineLength = appendLine(sb, new byte[] { (byte)c }, lineLength, max);
            offset = 1;
            break;
        } 
      } else {
        line.set(WHITESPACE);
      } 
      byte[] head = toBytes("=?" + ch + "?B?");
      byte[] tail = toBytes("?=");
      // With max 76 and "UTF-8", head is 10 bytes and tail 2, so (76-4-12)*3/4 = 45.
      int encodeLength = (max - 4 - (head.length + tail.length)) * 3 / 4;
      while (offset < s.length()) {
        int n = encodeLength - lineLength;
        int i;
        try {
          // When less than 16 remains, space is measured from the last blank instead; if it is
          // still under 16, a nearly full line is assumed and appendLine folds.
          if (n < 16) {
            int k = Math.max(sb.lastIndexOf(WHITESPACE), sb.lastIndexOf(
                  WHITESPACE_ALT));
            n = encodeLength - (sb.length() - k);
          } 
          if (n < 16)
            n = encodeLength - 1; 
          // With n = 45 this takes 45*3/4/2 = 16 characters less 2, so 14 per word; near the end,
          // the rest of s is taken whole.
          i = offset + n * 3 / 4 / 2;
          if (i > s.length()) {
            i = s.length();
          } else {
            i -= 2;
          } 
          String p = s.substring(offset, i);
          byte[] encoded = encodeCharset(p, ch);
          add.setEncodeBuffer(encoded);
          add.encode();
          encoded = add.getDecodeBuffer();
          line.appendRange(head, 0, head.length);
          line.appendRange(encoded, 0, encoded.length);
          line.appendRange(tail, 0, tail.length);
          // Every chunk but the last ends with a line break, and folding here is checked against
          // encodeLength rather than max.
          if (i < s.length())
            line.appendRange(LINE_BREAK, 0, LINE_BREAK.length); 
          lineLength = appendLine(sb, line.toArray(), lineLength, encodeLength);
        } catch (Exception exception) {
          // A chunk that cannot be encoded ends the encoding of this run.
          break;
        }
        try {
          line.set(WHITESPACE);
        } catch (Exception exception) {}
        offset = i;
      } 
    } 
  }
  
  public static String encodeHeader(String name, String value, int lineLength, String fallbackCharset) {
    ByteBuilder out = new ByteBuilder();
    out.appendText(name);
    String preCharset = "";
    StringBuffer word = new StringBuffer("");
    StringBuffer line = new StringBuffer();
    String charset = "";
    String prevCharset = "";
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Line breaks in the value become spaces and so act as blanks.
      switch (c) {
        case '\n':
        case '\r':
          c = ' ';
          break;
      } 
      switch (c) {
        case '\t':
        case ' ':
          line.append(word);
          // The blank starts the next word. Clearing prevCharset makes the next character's
          // charset be checked again.
          word = new StringBuffer("" + c);
          prevCharset = "";
          continue;
      } 
      switch (c) {
        case '"':
          // An unescaped quote writes the pending run, then the quote as plain text, and resets
          // every charset variable so quoted text starts a fresh run.
          if (!word.toString().endsWith("\\")) {
            line.append(word);
            if (line.length() > 0)
              encodeFolded(out, line.toString(), charset, preCharset, lineLength); 
            encodeFolded(out, "\"", "", charset, lineLength);
            line = new StringBuffer("");
            word = new StringBuffer("");
            charset = "";
            preCharset = "";
            prevCharset = "";
            continue;
          } 
          word.append(c);
          continue;
      } 
      String wordCharset = charsetFor(c);
      // The run charset only ever leaves plain text. With a fallback, any other charset switches
      // to the fallback; without one, a non-ASCII character switches to UTF-8. Plain characters
      // never switch back; only a quote does.
      if (!wordCharset.equals(prevCharset)) {
        if (wordCharset.equals(charset)) {
          prevCharset = wordCharset;
        } else if (!charset.equals(fallbackCharset) && fallbackCharset
          .length() > 0) {
          if (line.length() > 0)
            encodeFolded(out, line.toString(), charset, preCharset, lineLength); 
          line = new StringBuffer("");
          prevCharset = fallbackCharset;
          preCharset = charset;
          charset = prevCharset;
        } else if (!wordCharset.equals("") && fallbackCharset
          .length() == 0) {
          // The flushed line excludes the current word, so the whole word joins the new run. In
          // "Hi café", "Hi" goes out plain and " café" becomes one UTF-8 run whose leading space
          // stays raw.
          if (line.length() > 0)
            encodeFolded(out, line.toString(), charset, preCharset, lineLength); 
          line = new StringBuffer("");
          preCharset = charset;
          charset = wordCharset;
          prevCharset = charset;
        } 
      } 
      word.append(c);
    } 
    line.append(word);
    encodeFolded(out, line.toString(), charset, preCharset, lineLength);
    return bytesToString(out.toArray());
  }
  
  String decodeHeader(String s) {
    return decodeWords(s);
  }
  
  // Decodes "=?charset?encoding?text?=" words, then raw ISO-2022-JP sequences.
  public static String decodeWords(String s) {
    MultiFormatCodec convert = new MultiFormatCodec(null, new Object());
    int j = 0;
    String decoded = "";
    int i = 0;
    while (true) {
      int start = s.indexOf("=?", i);
      if (start == -1)
        break; 
      start += 2;
      if (s.indexOf("?=", start) == -1)
        break; 
      int wordStart = start - 2;
      String nextPart = s.substring(i, wordStart);
      // Text between words is trimmed once something has been decoded, so blanks between adjacent
      // encoded words disappear.
      decoded = decoded + ((decoded.length() > 0) ? nextPart
        .trim() : nextPart);
      int charsetEnd = s.indexOf("?", start);
      if (charsetEnd == -1)
        break; 
      String charset = s.substring(start, charsetEnd);
      charsetEnd++;
      int encodingEnd = s.indexOf("?", charsetEnd);
      if (encodingEnd == -1)
        break; 
      String encoding = s.substring(charsetEnd, encodingEnd);
      encodingEnd++;
      i = s.indexOf("?=", encodingEnd);
      if (i == -1) {
        // An unclosed word resets i to its start, so it is copied through unchanged.
        i = wordStart;
        break;
      } 
      String text = s.substring(encodingEnd, i);
      try {
        // Any encoding but B is treated as quoted-printable with underscores as spaces. For
        // "=?UTF-8?Q?a_b?=", the charset is UTF-8, the encoding Q, and a_b becomes "a b" before
        // decoding.
        boolean qp = !encoding.equalsIgnoreCase("b");
        if (qp)
          text = text.replace('_', ' '); 
        convert.setDecodeBuffer(toBytes(text));
        convert.setFormat(qp ? 2 : 1);
        convert.process(1);
        decoded = decoded + 
          decodeCharset(convert.getEncodeBuffer(), charset);
      } catch (Exception exception) {}
      // A word that fails to decode is dropped, and one space right after a word is skipped.
      i += 2;
      if (s.indexOf(" ", i) == i)
        i++; 
    } 
    String remaining = decoded + s.substring(i);
    decoded = "";
    while (true) {
      // The $@ opener is searched first, so a $B run is found only when no $@ follows j. A run
      // ends at the next ESC ( B or ESC ( J.
      int k = remaining.indexOf("\033$@", j);
      if (k == -1)
        k = remaining.indexOf("\033$B", j); 
      if (k != -1) {
        int end = remaining.indexOf("\033(B", k);
        if (end == -1)
          end = remaining.indexOf("\033(J", k); 
        if (end != -1) {
          // The run is decoded with its escapes included; if decoding fails it is dropped, and j
          // still moves past it.
          end += 3;
          decoded = decoded + remaining.substring(j, k);
          try {
            decoded = decoded + decodeCharset(toBytes(remaining.substring(k, end)), "ISO-2022-JP");
          } catch (Exception exception) {}
          j = end;
          continue;
        } 
      } 
      break;
    } 
    if (j >= 0 && j < remaining.length())
      decoded += remaining.substring(j); 
    return decoded.trim();
  }
  
  String decode(byte[] b, int offset, int length) {
    // Uses charset when it is non-empty, otherwise the default byte conversion. encodeBytes uses
    // the fallback charset instead.
    return (this.charset != null && this.charset.length() > 0) ? 
      decodeCharset(b, offset, length, this.charset) : 
      bytesToString(b, offset, length);
  }
  
  String decode(byte[] b) {
    return (this.charset != null && this.charset.length() > 0) ? 
      decodeCharset(b, this.charset) : 
      bytesToString(b);
  }
  
  byte[] encodeBytes(String s) throws ProtocolException {
    return (this.fallbackCharset != null && this.fallbackCharset
      .length() > 0) ? encodeCharset(s, this.fallbackCharset) : 
      toBytes(s);
  }
  
  void setCharsetFromType(String contentType) {
    // Does nothing while charset is null, as in mode 0. 'text/plain; charset="UTF-8";
    // format=flowed' yields UTF-8: the value runs to the next semicolon, then blanks and one quote
    // at each end are stripped.
    if (this.charset == null)
      return; 
    int k = contentType.toLowerCase().indexOf("charset");
    if (k == -1)
      return; 
    int i = contentType.indexOf("=", k);
    if (i == -1)
      return; 
    i++;
    int j = contentType.indexOf(";", i);
    this.charset = (j == -1) ? 
      contentType.substring(i) : 
      contentType.substring(i, j);
    this.charset = this.charset.trim();
    if (this.charset.startsWith("\"") || this.charset
      .startsWith("'"))
      this.charset = this.charset.substring(1); 
    if (this.charset.endsWith("\"") || this.charset.endsWith("'"))
      this.charset = this.charset.substring(0, this.charset
          .length() - 1); 
  }
  
  // Doubles every dot that starts a line.
  static ByteBuilder dotStuff(ByteBuilder s) {
    byte[] indexOfDot = toBytes(".");
    byte[] endOfLine = toBytes("\n.");
    ByteBuilder result = new ByteBuilder();
    int i = 0;
    // A dot at offset 0 has no newline before it, so it is doubled here and skipped.
    if (s.indexOf(indexOfDot) == 0) {
      result.append(indexOfDot).append(indexOfDot);
      i = 1;
    } 
    while (true) {
      int sending = s.indexOf(endOfLine, i);
      // sending is 0 only when the input starts with a newline followed by a dot.
      if (sending < 0)
        return result.append(s.slice(i, s.length())); 
      // For "a\n.b" this copies a, writes the newline and two dots, and resumes at b.
      result.append(s.slice(i, sending)).append(endOfLine)
        .append(indexOfDot);
      i = sending + 2;
    } 
  }
  
  private static String charsetFor(char character) {
    // Any char with a bit above 0x7F maps to UTF-8: 'a' (0x61) gives empty and 'é' (0xE9) gives
    // UTF-8.
    return ((character & 0xFF80) != 0) ? "UTF-8" : "";
  }
}
