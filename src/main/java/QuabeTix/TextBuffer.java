package QuabeTix;

/**
 * Maintains a buffer of received text.
 */
public class TextBuffer {
  private ByteBuilder buffer = new ByteBuilder();

  public TextBuffer() {}

  /**
   * Sets the buffer from the specified bytes; null clears it.
   * 
   * @param text
   * @return 0.
   */
  public int appendBytes(byte[] text) {
    // Replaces the buffer instead of appending. Null empties it.
    if (text == null) {
      return this.clear();
    }

    buffer.set(text);
    return 0;
  }

  /**
   * Sets the buffer from the specified bytes and length; null clears it and a
   * negative length is ignored.
   * 
   * @param text
   * @param len
   * @return 0.
   */
  public int appendBytesAt(byte[] text, int len) {
    if (text == null) {
      return this.clear();
    }

    // A negative length leaves the current contents untouched.
    if (len >= 0) {
      buffer.set(text, len);
    }

    return 0;
  }

  /**
   * Appends the specified byte to the current buffer.
   * 
   * @param text
   * @return 0.
   */
  public int appendByte(byte text) {
    buffer.appendByte(text);
    return 0;
  }

  /**
   * Gets whether the buffer text equals the specified text.
   * 
   * @param str
   * @return True if the text of the buffer equals the specified text (null is
   *         treated as empty).
   */
  public boolean contentEquals(String str) {
    // Get the specified value or blank.
    str = str == null ? "" : str;

    // Return whether the specified string equals the contents of the buffer.
    return this.getText().equals(str);
  }

  /** Gets the text from the buffer. */
  public String getText() {
    // Text is decoded from the raw bytes on every call, nothing is cached.
    return StringUtil.bytesToString(buffer.toArray());
  }

  /** Gets the bytes from the buffer. */
  public byte[] getBytes() {
    return buffer.toArray();
  }

  /** Clears the contents of the buffer. */
  public int clear() {
    buffer.reset();
    return 0;
  }

  /** The length of the buffer. */
  public int length() {
    return buffer.length();
  }

  /**
   * Returns the character at the specified position in the current buffer.
   * 
   * @param idx
   *          The position of the character in the current buffer.
   */
  public char charAt(int idx) {
    // If the index is invalid,
    if (idx >= buffer.length()) {
      // An index past the end returns NUL instead of throwing. A negative index is not checked
      // here.
      return '\0';
    }

    // Return the character.
    return (char) buffer.byteAt(idx);
  }

  /**
   * Replaces the buffer with its tail of the specified length.
   * 
   * @param len
   */
  public int truncate(int len) {
    // If the length is invalid,
    if (len > buffer.length()) {
      // Use the buffer length by default.
      len = buffer.length();
    }

    // Keeps the last len bytes.
    buffer.set(buffer.tail(len));
    return 0;
  }

  /** Tests for equality based on content. */
  @Override
  public boolean equals(Object other) {
    // Equality with a String compares content. This makes equals asymmetric, and hashCode does not
    // follow it.
    if (other instanceof String) {
      return this.contentEquals((String) other);
    }

    return super.equals(other);
  }
}
