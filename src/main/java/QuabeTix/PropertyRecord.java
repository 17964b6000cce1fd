/*
 * Record header whose payload holds up to six integer fields, each written as a tag from 1 to 6
 * followed by its value. A field left at -1 counts as unset and is omitted, and decoding leaves
 * any missing field at -1.
 */
package QuabeTix;

class PropertyRecord extends RecordHeader {

  // fields
  private int kind = -1;
  private int scope = -1;
  private int depth = -1;
  private int timeout = -1;
  private int tokenIndex = -1;
  private int flags = -1;

  public int getKind() { return kind; }
  public int getScope() { return scope; }
  public int getDepth() { return depth; }
  public int getTimeout() { return timeout; }
  public int getTokenIndex() { return tokenIndex; }
  public int getFlags() { return flags; }

  public void setDepth(int value) { depth = value; }
  public void setTimeout(int value) { timeout = value; }

  /**
   * The flag is the low bit of the minor version, so a minor version of 2 becomes 3 when marked.
   */
  public boolean isFlagged() { return ((getMinorVersion() & 1) == 1); }
  public void markFlagged() { setMinorVersion(getMinorVersion() | 1); }

  public PropertyRecord() {
    super();
  }

  @Override
  public byte[] encode() {
    BinaryBuffer value = new BinaryBuffer();

    if (kind != -1) {
      value.writeTag(0x01);
      value.writeInt(kind);
    }

    if (scope != -1) {
      value.writeTag(0x02);
      value.writeInt(scope);
    }

    if (depth != -1) {
      value.writeTag(0x03);
      value.writeInt(depth);
    }

    if (timeout != -1) {
      value.writeTag(0x04);
      value.writeInt(timeout);
    }

    if (tokenIndex != -1) {
      value.writeTag(0x05);
      value.writeInt(tokenIndex);
    }

    if (flags != -1) {
      value.writeTag(0x06);
      value.writeInt(flags);
    }

    // The major version is fixed at 4 and the payload is replaced before the header encodes the
    // whole record.
    setMajorVersion(4);
    setPayload(value.toBytes());

    return super.encode();
  }

  @Override
  public void decode(byte[] value) {
    super.decode(value);

    BinaryBuffer buffer = new BinaryBuffer(getPayload());

    // Tags are read until the payload is used up; an unknown tag still has an integer read after
    // it, which keeps the following fields aligned.
    while (buffer.remaining() > 0) {
      int tag = buffer.readTag();

      switch (tag) {
      case 0x01:
        kind = buffer.readInt(); break;
      case 0x02:
        scope = buffer.readInt(); break;
      case 0x03:
        depth = buffer.readInt(); break;
      case 0x04:
        timeout = buffer.readInt(); break;
      case 0x05:
        tokenIndex = buffer.readInt(); break;
      case 0x06:
        flags = buffer.readInt(); break;
      default:
        buffer.readInt();
      }
    }
  }
}
