/*
 * Parses and formats CRLF-separated "Name: value" header lines held as a Vector of HeaderField.
 * parseInto rebuilds the vector from text, joining folded continuation lines, and the instance
 * keeps its text and parsed list so getCount, getName and getValue index into the result of the
 * last parse. format writes the list back out; unfold removes folding from a single value.
 */
package QuabeTix;

class MimeHeaders {
  private String m_Text;
  private java.util.Vector m_Headers;

  MimeHeaders() {
    m_Text = "";
    m_Headers = new java.util.Vector();
  }

  MimeHeaders(String text) {
    this();
    setText(text);
    parse();
  }

  /**
   * Sets the text property.
   *
   * @param text The text to set
   */
  public void setText(String text) {
    m_Text = text;
  }

  public int getCount() {
    return m_Headers.size();
  }

  public String getName(int index) {
    return ((HeaderField)m_Headers.elementAt(index)).getName();
  }

  public String getValue(int index) {
    return ((HeaderField)m_Headers.elementAt(index)).getValue();
  }

  public void parse() {
    parseInto(m_Headers, m_Text);
  }

  /**
   * Returns "" for a line starting with space or tab, as parseInto treats such a line as
   * continuing the previous header.
   */
  static String nameOf(String text) {
    if (text == null || text.length() == 0 || isWhitespace(text.charAt(0))) return "";
    int pos = text.indexOf(':', 0);
    return text.substring(0,(pos == -1 ? text.length() : pos));
  }

  static String extractValue(String headerStr) {
    if (headerStr == null || headerStr.length() == 0 ||
        isWhitespace(headerStr.charAt(0))) {
        return headerStr.substring(0);
    }
    // Prefers ": " so the separating space is dropped; "A:b" still yields "b".
    int pos = headerStr.indexOf(": ");
    if (pos != -1) return headerStr.substring(pos + 2);
    pos = headerStr.indexOf(':');
    return (pos == -1 ? "" : headerStr.substring(pos + 1));
  }

  public static void parseInto(java.util.Vector out, String text) {
    parseInto(out, text, null);
  }

  public static void parseInto(
    java.util.Vector out,
    String text,
    String [] errMessageOut
  ) {
    out.clear();
    if (text != null && text.length() != 0) {
      int len = text.length();
      int i = 0;
      int pos;
      while (i < len) {
        String line = "";
        // Collects one logical line: a CRLF followed by space or tab is kept inside it, so "A:
        // x\r\n y" is one line.
        do {
          pos = text.indexOf("\r\n",i);
          if (pos == -1) {
            // the last line needs no CRLF
            line += text.substring(i);
            i = len;
            break;
          }
          line += text.substring(i,pos);
          i = pos + 2;
          if (i==text.length() || ! isWhitespace(text.charAt(i))) break;
          line += "\r\n";
        } while (true);
        if (line.length() == 0) continue;
        // The name ends at the first colon not inside double quotes, so a quoted colon stays in
        // the name.
        boolean inDq = false;
        for (pos = 0; pos < line.length(); pos++) {
          char c = line.charAt(pos);
          if (c == '"') inDq = ! inDq;
          if (c == ':' && ! inDq) {
            break;
          }
        }
        // Lines with no such colon are skipped; only the last one's message survives in
        // errMessageOut[0].
        if (pos >= line.length()) {
          if (errMessageOut != null) errMessageOut[0] = "Invalid header line '" + line + "'.";
          continue;
        }
        String name = line.substring(0, pos).trim();
        String value = line.substring(pos+1).trim();
        pos = 0;
        while (pos < value.length()) {
            char c = value.charAt(pos);
            if (!isWhitespace(c)) break;
            pos++;
        }
        value = value.substring(pos).trim();
        // A line starting with a colon has an empty name and is appended to the previous header,
        // so one must already be in out.
        if (name.length() == 0) {
          ((HeaderField)out.lastElement()).appendValue(value);
        } else {
          out.addElement(new HeaderField(name,value));
		}
      }
    }
  }

  public static String format(java.util.Vector headers) {
    String out = "";
    for (int i = 0; i < headers.size(); i++) {
      HeaderField hdr = (HeaderField)headers.elementAt(i);
		if (hdr.getName().length() > 0) {
        out += hdr.getName() + ":";
      }
      // A nameless entry is written as " value" with a leading space, which parseInto reads back
      // as a continuation.
      out += " " + hdr.getValue() + "\r\n";
    }
    return out;
  }

  public static boolean containsName(java.util.Vector headers, String hdrName) {
    for (int i = 0; i < headers.size(); i++) {
      if (((HeaderField)headers.elementAt(i)).hasName(hdrName)) {
        return true;
      }
    }
    return false;
  }


  public static HeaderField findHeader(java.util.Vector headers, String hdrName) {
    if (headers == null) return null;
    for (int i = 0; i < headers.size(); i++) {
      HeaderField hdr = (HeaderField)headers.elementAt(i);
      if (hdr.hasName(hdrName)) {
        return hdr;
      }
    }
    return null;
  }

  /**
   * Drops each CRLF followed by space or tab and keeps the others: "a\r\n b" becomes "a b",
   * "a\r\nb" is unchanged, and a trailing CRLF is dropped.
   */
  public static String unfold(String hdrValue) {
    String result = "";
    int pos = 0;
    while (pos < hdrValue.length() ) {
      int next = hdrValue.indexOf("\r\n",pos);   // This is where a folding must be found if it exists
      if (next < 0) {
        result += hdrValue.substring(pos);
        pos = hdrValue.length();
      } else {
        result += hdrValue.substring(pos,next);
        next += 2;        // Skip over CRLF
        if (next < hdrValue.length() && ! isWhitespace(hdrValue.charAt(next))) {
          result += "\r\n";   // Supply it
        }
        pos = next;
      }
    }
    return result;
  }

  private static boolean isWhitespace(char c) {
    return (c == ' ' || c == '\t');
  }

}
