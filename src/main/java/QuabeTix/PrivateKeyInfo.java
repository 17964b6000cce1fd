/*
 * Decodes and re-encodes a DER SEQUENCE that holds a version, an algorithm identifier and a
 * private key, optionally followed by an attribute set and further bytes inside the sequence.
 * parseContents can stop partway and resume on a later call. writeTo rebuilds the sequence in the
 * same order and keeps unrecognised trailing bytes verbatim.
 */
package QuabeTix;

class PrivateKeyInfo extends AsnObject
{
  DefaultTcpListener version = new DefaultTcpListener();
  AlgorithmParams algorithm = new AlgorithmParams();
  TagWriter privateKey = new TagWriter();
  AttributeValueSet attributes = new AttributeValueSet();
  private boolean checked = false;
  byte[] trailer = null;

  public PrivateKeyInfo() {
    // 48 is 0x30, the DER SEQUENCE tag. The attributes expect 160 (0xA0, the constructed context
    // tag [0]) and stay disabled until that byte is seen.
    expectedTag = 48;
    attributes.setCheckEnabled(false);
    attributes.expectedTag = 160;
  }

  @Override
  protected int parseContents(byte[] data, int offset) {
    // end marks where this sequence's content stops. Each component returns early while it is
    // incomplete, so decoding resumes from the returned offset when more data arrives.
    int end = offset + contentLength;
    offset = version.decodeFrom(data, offset);
    if (!version.complete)
      return offset;
    offset = algorithm.decodeFrom(data, offset);
    if (!algorithm.complete)
      return offset;
    offset = privateKey.decodeFrom(data, offset);
    if (!privateKey.complete)
      return offset;
    if (offset == end) {
      return readEndMarker(data, offset);
    }
    // The attribute check runs only once. If no byte is available yet, the method returns and the
    // check is retried on the next call.
    if (!checked)
    {
      if (offset >= data.length)
        return offset;
      checkAttributes(data, offset);
    }
    if (attributes.getCheckEnabled()) {
      offset = attributes.decodeFrom(data, offset);
    }
    // Bytes left before end are kept as trailer only when the buffer already reaches end;
    // otherwise the offset jumps straight to end.
    if ((offset < end) && (end <= data.length)) {
      trailer = StringUtil.copyRange(data, offset, end - offset);
    }
    else {
      offset = end;
    }
    return readEndMarker(data, offset);
  }

  @Override
  public void writeTo(DerEncoder ab)
    throws ProtocolException
  {
    DerEncoder body = new DerEncoder();
    version.writeTo(body);
    algorithm.writeTo(body);
    privateKey.writeTo(body);
    // Attributes are written only when parsing saw the 160 byte, and their tag is set back to 160
    // before writing.
    if (attributes.getCheckEnabled()) {
      attributes.setExpectedTag(160);
      attributes.writeTo(body);
    }
    if (trailer != null) {
      body.writeRaw(trailer);
    }
    body.setTag(expectedTag);
    ab.append(body.encode());
  }

  private void checkAttributes(byte[] data, int offset)
  {
    int firstbyte = readUnsignedByte(data, offset);
    if (firstbyte == 160) {
      attributes.setCheckEnabled(true);
    }
    checked = true;
  }
}
