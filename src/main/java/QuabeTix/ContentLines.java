package QuabeTix;

/**
 * Text of an iCalendar object or a CalDAV request body, built line by line.
 */
class ContentLines {
  private StringBuilder text = new StringBuilder();

  void append(String s) {
    text.append(s);
  }

  void append(char c) {
    text.append(c);
  }

  void appendFormatted(String format, Object... args) {
    text.append(String.format(format, args));
  }

  String getText() {
    return text.toString();
  }

  String build() {
    return getText();
  }

  void clear() {
    text.setLength(0);
  }

  /** Starts the text anew with the given base (an endpoint URL to which a query is appended). */
  void setBase(String s) {
    text.setLength(0);
    text.append(s);
  }

  void appendChar(char c) {
    text.append(c);
  }

  /** Appends the text URL-encoded (UTF-8, RFC 3986 unreserved characters kept), as form values travel. */
  void appendEncoded(String s) {
    text.append(StringUtil.encode(3, s));
  }

  int length() {
    return text.length();
  }

  void setLength(int length) {
    text.setLength(length);
  }
}
