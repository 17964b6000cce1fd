/*
 * Wraps a single inner AsnObject under an explicit outer tag, which is 160 unless the constructor
 * is given another. Encoding writes the inner value first and then tags that result. Decoding
 * reads the outer header and then the inner object, and reads the end marker only once the inner
 * object is complete, so a call on partial input returns a position to resume from.
 */
package QuabeTix;

class NestedCodec extends AsnObject {
  AsnObject inner = null;

  public NestedCodec() {
    super();

    this.expectedTag = 160;
  }

  public NestedCodec(int tag) {
    super();
    this.expectedTag = tag;
  }

  @Override
  public void writeTo(DerEncoder buffer)
      throws ProtocolException {
    // Encode the inner value into a temporary buffer
    DerEncoder temp = new DerEncoder();

    inner.writeTo(temp);

    temp.setTag(expectedTag);

    // Write the encoded value to the given buffer
    buffer.append(temp.encode());
  }

  @Override
  public int decodeFrom(byte[] pdu, int offset) throws ProtocolException {
    if (complete) return offset;

    int pos = super.decodeFrom(pdu, offset);

    if (inner == null)
      inner = new AsnObject();

    pos = inner.decodeFrom(pdu, pos);

    if (!inner.complete)
      return pos;
    else
      return readEndMarker(pdu, pos);
  }

  public int readNested(byte[] pdu, int offset, AsnObject decoder) throws ProtocolException {
    int pos = super.decodeFrom(pdu, offset);

    // The supplied decoder is used only if no inner object exists yet.
    if (inner == null)
      inner = decoder;

    pos = inner.decodeFrom(pdu, pos);

    if (!inner.complete)
      return pos;
    else
      return readEndMarker(pdu, pos);
  }

  @Override
  protected int parseContents(byte[] pdu, int offset) {
    return offset;
  }

}
