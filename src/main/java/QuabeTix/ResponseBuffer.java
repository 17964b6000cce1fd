/*
 * Decodes a value through an RdnSequence while keeping a copy of every byte it consumed, so
 * writeTo can emit the input exactly as received. If nothing was decoded, writeTo encodes the
 * reader instead.
 */
package QuabeTix;

class ResponseBuffer
    extends AsnObject {
  byte[] buffered = null;

  RdnSequence reader = new RdnSequence();

  @Override
  public void writeTo(DerEncoder encoder)
      throws ProtocolException {
    if (this.buffered != null) {
      encoder.writeRaw(this.buffered);
    } else {
      this.reader.writeTo(encoder);
    }
  }

  @Override
  public int decodeFrom(byte[] b, int start)
      throws ProtocolException {
    // Once complete, further input is not consumed, and the unchanged start is returned.
    if (this.complete) {
      return start;
    }
    int newStart = this.reader.decodeFrom(b, start);
    // Decoding may arrive in several chunks, so each chunk's consumed bytes are appended to those
    // already captured.
    if (this.buffered == null) {
      this.buffered = StringUtil.copyRange(b, start, newStart - start);
    } else {
      byte[] newBuffer = new byte[this.buffered.length + newStart - start];
      NetworkUtils.copyBytes(this.buffered, 0, newBuffer, 0, this.buffered.length);
      NetworkUtils.copyBytes(b, start, newBuffer, this.buffered.length, newStart - start);
      this.buffered = newBuffer;
    }
    this.complete = this.reader.complete;
    return newStart;
  }
}
