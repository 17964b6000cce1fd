/*
 * Control packet holding two ints and optional trailing bytes inside its RecordHeader parent's
 * payload; encode packs these fields into that payload before calling the parent's encode, and
 * decode runs the parent's decode first and then reads the fields back in the same order.
 */
package QuabeTix;

class ControlPacket extends RecordHeader {
  private int flags = 0;
  private int status = 0;
  private byte[] payload3 = null;

  public int getFlags() {
    return flags;
  }

  public int getStatus() {
    return status;
  }

  public byte[] getPayload2() {
    return payload3;
  }

  /**
   * Encodes complete control packet.
   */
  @Override
  public byte[] encode() {
    BinaryBuffer buffer = new BinaryBuffer();

    buffer.writeInt(flags);
    buffer.writeInt(status);
    if (payload3 != null)
      buffer.writeBytes(payload3);

    setMajorVersion(7);
    setPayload(buffer.toByteArray());
    return super.encode();
  }

  /**
   * Decodes bytes sent into a control packet.
   */
  @Override
  public void decode(byte[] encodedData) {
    super.decode(encodedData);
    BinaryBuffer buffer = new BinaryBuffer(getPayload());

    flags = buffer.readInt();
    status = buffer.readInt();
    // Trailing bytes are optional: when only the two ints are present, payload3 keeps its earlier
    // value, which is null on a fresh packet.
    if (buffer.available() > 0) {
      payload3 = buffer.readBytes();
    }
  }
}
