/*
 * Encodes and parses a tag-0x30 structure holding a header, a trailer and an optional extension.
 * Writing nests the parts in a fresh buffer before tagging it and appending it to the caller's
 * encoder. Parsing decodes the parts in order and returns early while one is incomplete, so a
 * later call with more data resumes from there.
 */
package QuabeTix;

class MessageCodec extends AsnObject {

  DefaultTcpListener headerCodec = new DefaultTcpListener();
  ContentInfoCodec trailerCodec = new ContentInfoCodec();
  HttpConnectionHandler extensionHandler = new HttpConnectionHandler();

  private boolean seenLeadingZero = false;

  public MessageCodec() {
    super();
    expectedTag = 0x30;
  }

  @Override
  public void writeTo(DerEncoder b) throws ProtocolException {
    DerEncoder buf = new DerEncoder();
    headerCodec.writeTo(buf);
    trailerCodec.writeTo(buf);
    if (extensionHandler.getCheckEnabled()) {
      extensionHandler.writeTo(buf);
    }
    buf.setTag(expectedTag);
    b.append(buf.encode());
  }

  @Override
  protected int parseContents(byte[] data, int offset) {
    offset = headerCodec.decodeFrom(data, offset);
    if (!headerCodec.complete) {
      return offset;
    }

    offset = trailerCodec.decodeFrom(data, offset);
    if (!trailerCodec.complete) {
      return offset;
    }

    // Checked only once, on the first byte after the trailer
    if (!seenLeadingZero) {
      if (offset < data.length) {
        checkLeadingZero(data, offset);
      } else { // Ran out of data before marker
        return offset;
      }
    }

    if (extensionHandler.getCheckEnabled()) {
      offset = extensionHandler.decodeFrom(data, offset);
    }

    return readEndMarker(data, offset);
  }

  private void checkLeadingZero(byte[] value, int offset) {
    // A 0x30 byte right after the trailer enables the extension for parsing and later writing, and
    // any other byte leaves it as it was. The byte is not consumed here, and the check never runs
    // again for this instance.
    if (readUnsignedByte(value, offset) == 0x30) {
      extensionHandler.setCheckEnabled(true);
    }

    seenLeadingZero = true;
  }
}
