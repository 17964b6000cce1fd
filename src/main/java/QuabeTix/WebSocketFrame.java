/*
 * Models one WebSocket frame, in the RFC 6455 framing or in the Hixie-76 framing (version 0). It
 * builds outgoing frames from a byte range and parses incoming ones step by step. Payload beyond
 * the chunk size, and the continuation frames of a fragmented incoming message, are held as
 * sub-frames in m_SubFrames. parse is a resumable state machine that keeps m_ParseState and
 * returns how far it consumed, so a later call can continue with more data.
 */
package QuabeTix;

import java.util.Vector;

class WebSocketFrame extends BaseRecord {

  // 0 start, 1 length, 2 extended length, 3 mask, 4 payload, 5 continuation frames, 6 finished
  private int m_ParseState = 0;

  private boolean m_Fin = false;
  private boolean m_Rsv1 = false;
  private boolean m_Rsv2 = false;
  private boolean m_Rsv3 = false;
  private int m_Opcode = 0;
  private boolean m_Masked = false;
  private long m_PayloadLength = 0;
  private byte[] m_MaskKey = ProviderSettings.EMPTY_BYTES;
  private byte[] m_Payload = ProviderSettings.EMPTY_BYTES;

  /**
   * Holds the continuation frames in order; the last one carries the message's final flag.
   */
  private Vector m_SubFrames = new Vector();

  // version 0 selects the Hixie-76 framing
  private int m_nVersion = 13;

  public WebSocketFrame() {
    super();
  }

  public WebSocketFrame(int nVersion, int nOpcode, boolean bMasked, byte[] data, int offset,
                        int length, int nMaxChunkSize) {
    // Frame type 5 has bit 4 set, so the message is marked final, and bit 2 clear, so the opcode
    // is kept.
    this(nVersion, nOpcode, bMasked, data, offset, length, nMaxChunkSize, 5);
  }

  /**
   * Splits data into chunks of nMaxChunkSize: length 10 with chunk size 4 keeps 4 bytes here and
   * adds sub-frames of 4 and 2 bytes. A chunk size of zero or less sends everything in one frame.
   */
  public WebSocketFrame(int nVersion, int nOpcode, boolean bMasked, byte[] data, int offset,
                        int length, int nMaxChunkSize, int nFrameType) {
    super();
    m_nVersion = nVersion;
    m_Opcode = nOpcode;
    if (nVersion == 0) {
      // Hixie frames carry the whole range, with no length field, mask or chunking.
      m_Payload = StringUtil.copyRange(data, offset, length);
    }
    else {
      int nPayloadSize = length;
      if (nMaxChunkSize > 0) {
        nPayloadSize = Math.min(length, nMaxChunkSize);
      }

      m_Payload = StringUtil.copyRange(data, offset, nPayloadSize);
      m_PayloadLength = nPayloadSize;
      offset = offset + nPayloadSize;
      length = length - nPayloadSize;

      m_Masked = bMasked;
      if (bMasked) {
        // Each frame gets its own random key, and the sub-frames draw theirs when they are built
        // with m_Masked.
        m_MaskKey = CryptoFactory.randomBytes(4);
      }

      // prepare sub frames
      if (m_Opcode != 0) {
        WebSocketFrame subFrame = null;
        // The first frame is final only when all the data fit in it; otherwise the last sub-frame
        // carries the flag.
        m_Fin = (length <= 0);
        while (length > 0) {
          nPayloadSize = length;
          if (nMaxChunkSize > 0) {
            nPayloadSize = Math.min(length, nMaxChunkSize);
          }

          subFrame = new WebSocketFrame(m_nVersion, 0, m_Masked, data,
              offset, nPayloadSize, nMaxChunkSize, nFrameType);
          m_SubFrames.add(subFrame);

          offset = offset + nPayloadSize;
          length = length - nPayloadSize;
        }
        if (subFrame != null) {
          subFrame.m_Fin = true;
        }

        // Without bit 4 the message stays open, so the final flag is cleared on both this frame
        // and the last sub-frame.
        if ((nFrameType & 4) != 4) {
          if (subFrame != null) {
            subFrame.m_Fin = false;
          }
          m_Fin = false;
        }
      }

      // Bit 2 turns this frame into a continuation frame (opcode 0).
      if ((nFrameType & 2) == 2) {
        m_Opcode = 0;
      }
    }
  }

  /**
   * m_nVersion is kept, so the frame can parse another frame with the same framing.
   */
  public void reset() {
    m_ParseState = 0;

    m_Fin = false;
    m_Rsv1 = false;
    m_Rsv2 = false;
    m_Rsv3 = false;
    m_Opcode = 0;
    m_Masked = false;
    m_PayloadLength = 0;
    m_MaskKey = ProviderSettings.EMPTY_BYTES;
    m_Payload = ProviderSettings.EMPTY_BYTES;

    m_SubFrames.clear();
  }

  /**
   * Clears only this payload and, recursively, the last sub-frame's; earlier sub-frames keep their
   * data.
   */
  public void clearPayload() {
    m_Payload = ProviderSettings.EMPTY_BYTES;
    if (getSubFrameCount() > 0) {
      getSubFrame(getSubFrameCount() - 1).clearPayload();
    }
  }

  public static void putLong(long value, byte[] data, int offset, int length) {
    System.arraycopy(StringUtil.longToBytes(value, length), 0, data, offset, length);
  }

  public static long getLong(byte[] data, int offset, int length) {
    long value = 0;
    // Reads the bytes in big-endian order: 0x01 0x00 gives 256. Eight bytes with the top bit set
    // give a negative value.
    for (int i = 0; i < length; i++) value = (value << 8) | (data[offset + i] & 0xff);
    return value;
  }

  public static boolean isValidUtf8(byte[] data, int offset, int length) {
    String value = StringUtil.decodeCharset(data, offset, length, "UTF-8");
    byte[] buf = StringUtil.encodeCharset(value, "UTF-8");
    // Valid only when decoding and re-encoding reproduces the exact bytes and length.
    return buf.length == length && ByteBuilder.regionMatches(data, offset, buf, 0, length);
  }

  private static boolean isBitSet(byte data, int position) {
    return ((data) & (1 << position)) != 0;
  }

  public void setFinal(boolean bFinal) {
    if (m_SubFrames.size() > 0) {
      ((WebSocketFrame) m_SubFrames.elementAt(m_SubFrames.size() - 1)).m_Fin = bFinal;
    }
    else {
      m_Fin = bFinal;
    }
  }

  public boolean isComplete() {
    if (isFinished()) {
      return true;
    }
    else if (m_ParseState == 5) {
      if ((m_Payload != null) && (m_Payload.length > 0)) {
        return true;
      }
      else if (getSubFrameCount() > 0) {
        return getSubFrame(getSubFrameCount() - 1).isComplete();
      }
    }
    return false;
  }

  public boolean isFinished() {
    return (m_ParseState == 6);
  }

  public int getOpcode() {
    return m_Opcode;
  }

  public int getSubFrameCount() {
    return m_SubFrames.size();
  }

  public WebSocketFrame getSubFrame(int index) {
    return (WebSocketFrame) m_SubFrames.get(index);
  }

  /**
   * Returns this payload followed by every sub-frame's payload, recursively and in order.
   */
  public byte[] getPayload() {
    ByteBuilder buf = new ByteBuilder();
    buf.append(m_Payload);
    for (int i = 0; i < m_SubFrames.size(); i++) {
      buf.append(((WebSocketFrame) m_SubFrames.get(i)).getPayload());
    }
    return buf.toArray();
  }

  /**
   * Returns this payload plus only the last sub-frame's full payload; middle sub-frames are
   * skipped.
   */
  public byte[] getLastPayload() {
    ByteBuilder buf = new ByteBuilder();
    buf.append(m_Payload);
    if (getSubFrameCount() > 0) {
      buf.append(getSubFrame(getSubFrameCount() - 1).getPayload());
    }
    return buf.toArray();
  }

  private byte[] encodeEndMarker() {
    // Hixie close is the two bytes 0xFF 0x00. Other frames are wrapped between 0x00 and 0xFF, so
    // the payload must not contain 0xFF, because parseHixie stops at the first 0xFF.
    if (m_Opcode == 8) {
      return new byte[] {(byte) 0xFF, (byte) 0x00};
    }
    else {
      ByteBuilder buf = new ByteBuilder();
      buf.appendByte((byte) 0x00);
      buf.append(m_Payload);
      buf.appendByte((byte) 0xFF);
      return buf.toArray();
    }
  }

  /**
   * Writes only this frame; each sub-frame has to be serialised by its own toBytes.
   */
  public byte[] toBytes() {
    if (m_nVersion == 0) {
      return encodeEndMarker();
    }
    else {
      ByteBuilder buf = new ByteBuilder();

      byte header = 0;
      if (m_Fin) {
        header = (byte) (header | 0x80);
      }
      if (m_Rsv1) {
        header = (byte) (header | 0x40);
      }
      if (m_Rsv2) {
        header = (byte) (header | 0x20);
      }
      if (m_Rsv3) {
        header = (byte) (header | 0x10);
      }
      header = (byte) (header | (byte) (m_Opcode & 0x0f));
      buf.appendByte(header);

      byte additional = 0;
      if (m_Masked) {
        additional = (byte) (additional | 0x80);
      }

      byte lengthHeader;
      byte[] extendedLength = null;
      // Lengths up to 125 fit in 7 bits. Lengths from 126 to 65535 use marker 126 plus 2 bytes,
      // and larger ones use marker 127 plus 8 bytes; for example, 300 becomes marker 126 followed
      // by two length bytes.
      if (m_PayloadLength > 65535) {
        lengthHeader = (byte) (additional | 0x7F);
        extendedLength = new byte[8];
        putLong(m_PayloadLength, extendedLength, 0, 8);
      }
      else if (m_PayloadLength >= 126) {
        lengthHeader = (byte) (additional | 0x7E);
        extendedLength = new byte[2];
        putLong(m_PayloadLength, extendedLength, 0, 2);
      }
      else {
        lengthHeader = (byte) (additional | (byte) (m_PayloadLength & 0x7F));
      }
      buf.appendByte(lengthHeader);

      if (extendedLength != null) {
        buf.append(extendedLength);
      }

      if (m_Masked) {
        buf.append(m_MaskKey);
        // Masks m_Payload in place (byte i XOR key byte i mod 4), so after this the stored payload
        // is masked.
        for (int i = 0; i < m_Payload.length; i++) {
          m_Payload[i] = (byte) (m_Payload[i] ^ m_MaskKey[i % 4]);
        }
      }

      buf.append(m_Payload);

      return buf.toArray();
    }
  }

  private int parseHixie(byte[] data, int offset) {
    if (m_ParseState == 0) {
      if (data.length - offset < 1) {
        return offset;
      }
      byte b = data[offset++];
      // A first byte of 0x00 opens a text frame ended by 0xFF. A byte of 0xFF opens a
      // length-prefixed frame. Any other first byte fails.
      m_Fin = !isBitSet(b, 7);
      if ((m_Fin && b != 0x00) || (!m_Fin && (b & 0xFF) != 0xFF)) {
        throw new ProtocolException(4003, "Invalid data packet.");
      }

      m_Opcode = 0x1;
      m_Masked = false;

      m_ParseState = m_Fin ? 4 : 2;
    }

    if (m_ParseState == 2) {
      if (data.length - offset < 1) {
        return offset;
      }
      byte b = data[offset++];

      // The length is read in base-128 digits, most significant first, with the high bit meaning
      // more digits follow; for example, 0x81 0x00 gives 128.
      m_PayloadLength = 0;
      if (b != 0) {
        int afterFirst = offset - 1;
        while (true) {
          m_PayloadLength = m_PayloadLength * 128 + (long) (b & 0x7F);
          if (m_PayloadLength > Integer.MAX_VALUE) {
            throw new ProtocolException(1009, "Message Too Big.");
          }
          if (!isBitSet(b, 7)) {
            break;
          }
          if (offset >= data.length) {
            return afterFirst;
          }
          b = data[offset++];
        }
      }

      m_ParseState = 4;
    }

    if (m_ParseState == 4) {
      if (m_PayloadLength > 0) {
        if (data.length - offset < m_PayloadLength) {
          return offset;
        }
        m_Payload = StringUtil.copyRange(data, offset, (int) m_PayloadLength);
        offset = offset + (int) m_PayloadLength;
        m_ParseState = 6;
      }
      else {
        // A delimited frame adds to m_Payload across calls until it reaches 0xFF, which is
        // consumed but not stored.
        ByteBuilder payload = new ByteBuilder();
        payload.append(m_Payload);
        while (offset < data.length && m_ParseState == 4) {
          if ((data[offset] & 0xFF) != 0xFF) {
            payload.appendByte(data[offset]);
            offset++;
          }
          else {
            m_ParseState = 6;
            offset++;
          }
        }
        m_Payload = payload.toArray();
        m_PayloadLength = payload.length();
      }
    }

    return offset;
  }

  public int parse(byte[] data, int offset) {
    if (data == null || data.length <= 0) {
      // Null or empty data returns 0 whatever the offset.
      return 0;
    }
    if (m_nVersion == 0) {
      return parseHixie(data, offset);
    }

    if (m_ParseState == 0) {
      // Each state returns the current offset without consuming anything if too few bytes have
      // arrived, and the next call resumes in the same state.
      if (data.length - offset < 1) {
        return offset;
      }
      byte b = data[offset++];

      m_Fin = isBitSet(b, 7);
      m_Rsv1 = isBitSet(b, 6);
      m_Rsv2 = isBitSet(b, 5);
      m_Rsv3 = isBitSet(b, 4);
      m_Opcode = b & 0x0f;

      m_ParseState = 1;
    }

    if (m_ParseState == 1) {
      if (data.length - offset < 1) {
        return offset;
      }
      byte b = data[offset++];

      m_Masked = isBitSet(b, 7);
      m_PayloadLength = b & 0x7F;

      m_ParseState = 2;
    }
    if (m_ParseState == 2) {
      if (m_PayloadLength >= 126) {
        int lengthSize = 2;
        if (m_PayloadLength >= 127) {
          lengthSize = 8;
        }

        if (data.length - offset < lengthSize) {
          return offset;
        }

        long nLength = getLong(data, offset, lengthSize);
        // Negative values (top bit set) and values above Integer.MAX_VALUE are rejected because
        // the payload is held in an int-indexed array.
        if (nLength < 0 || nLength > Integer.MAX_VALUE) {
          throw new ProtocolException(1009, "Message Too Big.");
        }
        m_PayloadLength = nLength;
        offset = offset + lengthSize;
      }

      if (m_Masked) {
        m_ParseState = 3;
      }
      else {
        m_ParseState = 4;
      }
    }

    if (m_ParseState == 3) {
      if (data.length - offset < 4) {
        return offset;
      }
      m_MaskKey = StringUtil.copyRange(data, offset, 4);
      offset = offset + 4;

      m_ParseState = 4;
    }

    if (m_ParseState == 4) {
      if (data.length - offset < m_PayloadLength) {
        return offset;
      }
      m_Payload = StringUtil.copyRange(data, offset, (int) m_PayloadLength);
      offset = offset + (int) m_PayloadLength;

      if (m_Masked) {
        for (int i = 0; i < m_Payload.length; i++) {
          m_Payload[i] = (byte) (m_Payload[i] ^ m_MaskKey[i % 4]);
        }
      }

      // Continuation frames finish on their own. A non-final data frame goes to state 5 to collect
      // its continuations as sub-frames.
      if (m_Fin || m_Opcode == 0) {
        m_ParseState = 6;
      }
      else {
        m_ParseState = 5;
      }
    }

    if (m_ParseState == 5) {
      WebSocketFrame frame;
      // Reuses the last sub-frame while it is still unfinished, so partial data resumes where it
      // stopped. Each call parses at most one sub-frame, and the message ends with a finished
      // sub-frame that has the final flag set.
      if (m_SubFrames.size() <= 0) {
        frame = new WebSocketFrame();
        m_SubFrames.add(frame);
      }
      else {
        frame = (WebSocketFrame) m_SubFrames.get(m_SubFrames.size() - 1);
        if (frame.isFinished()) {
          frame = new WebSocketFrame();
          m_SubFrames.add(frame);
        }
      }

      offset = frame.parse(data, offset);
      if (frame.isFinished() && frame.m_Fin) {
        m_ParseState = 6;
      }
    }
    return offset;
  }

  public static String getCloseReason(int code) {
    String reason = "";
    switch (code) {
      case 1000:
        reason = "Normal Closure";
        break;
      case 1001:
        reason = "Going Away";
        break;
      case 1002:
        reason = "Protocol Error";
        break;
      case 1003:
        reason = "Unsupported Data";
        break;
      case 1005:
        reason = "No Status Received";
        break;
      case 1006:
        reason = "Abnormal Closure";
        break;
      case 1007:
        reason = "Invalid Frame Payload Data";
        break;
      case 1008:
        reason = "Policy Violation";
        break;
      case 1009:
        reason = "Message Too Big";
        break;
      case 1010:
        reason = "Mandatory Extension Missing";
        break;
      case 1011:
        reason = "Internal Server Error";
        break;
      case 1015:
        reason = "TLS Handshake Error";
        break;
    }
    // Unknown codes return an empty string.
    return reason;
  }

  public static WebSocketFrame createClose(int nVersion, int nCode, String s, boolean bMasked) {
    // The close payload is the 2-byte status code followed by the UTF-8 reason. It is built with
    // no chunk limit and the default frame type, so it is final. In version 0, toBytes sends only
    // the close marker.
    ByteBuilder buf = new ByteBuilder();

    byte[] code = new byte[2];
    putLong(nCode, code, 0, 2);
    buf.append(code);

    buf.append(StringUtil.encodeCharset(s, "UTF-8"));

    WebSocketFrame closeFrame = new WebSocketFrame(nVersion, 8, bMasked,
        buf.toArray(), 0, buf.length(), -1);

    return closeFrame;
  }

}
