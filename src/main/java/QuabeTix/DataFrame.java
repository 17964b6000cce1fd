/*
 * Wraps a byte payload in a RecordHeader record, with optional padding flagged by the 0x08 bit of
 * the minor version. encode writes a pad-length byte, the data and that many zero bytes. decode
 * reads them back and strips the padding.
 */
package QuabeTix;

class DataFrame extends RecordHeader {

  private int    padLength;
  private byte[] data;

  public DataFrame() {
    padLength = 0;
    data = null;
  }

  /**
   * A new array is allocated even when len is 0, so getData returns an empty array rather than
   * null after this call.
   */
  public void setData(byte[] buf, int start, int len) {
    // copies len bytes of buf beginning at start
    data = new byte[len];
    if (len > 0) {
      System.arraycopy(buf, start, data, 0, len);
    }
  }

  public int getPadLength() {
    return padLength;
  }

  public byte[] getData() {
    return data;
  }

  public boolean isPadded() {
    return (super.getMinorVersion() & 8) == 8;
  }

  public void setPadded() {
    super.setMinorVersion(super.getMinorVersion() | 8);
  }

  @Override
  public byte[] encode() {
    BinaryBuffer sdb = new BinaryBuffer();
    // The pad-length byte and the flag are written only when padLength is positive; with 0 the
    // payload is the data alone. The flag is never cleared here.
    if (padLength > 0) {
      sdb.appendByte((byte) padLength);
      super.setMinorVersion(super.getMinorVersion() | 8);
    }
    sdb.appendBytes(data); //append data after pad length
    if (padLength > 0) {
      sdb.appendBytes(new byte[padLength]);
    }

    // The major version is forced to 0 before the header encodes the record.
    super.setMajorVersion(0);
    super.setPayload(sdb.toByteArray());
    return super.encode();
  }

  @Override
  public void decode(byte[] buf) {
    super.decode(buf);
    BinaryBuffer buffer = new BinaryBuffer(super.getPayload());
    //Check PAD
    int dataLen = super.getLength();
    boolean padded = (super.getMinorVersion() & 8) == 8;
    if (padded) {
      // Example: with length 10, the flag set and a pad byte of 3, dataLen becomes 10 - 1 - 3 = 6
      // data bytes.
      padLength = buffer.readByte() & 0xFF;
      dataLen--; // minus PAD Length Byte
      dataLen -= getPadLength(); //minus pad length
      // The pad is compared with the whole record length: a pad of 12 in a 10-byte record raises
      // error 1.
      if (getPadLength() >= super.getLength()) {
        throw new ProtocolException(1, "PROTOCOL_ERROR: Receive Data Frame with PadLength " + getPadLength() + " more than dataLen " + dataLen + ".");
      }
    }
    data = buffer.readBytes(dataLen);
  }

}
