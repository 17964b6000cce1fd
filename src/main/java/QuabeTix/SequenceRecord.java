/*
 * Encodes and decodes a tagged record of three octet strings in fixed header, body, trailer order.
 */
package QuabeTix;

class SequenceRecord
    extends AsnObject {
  Asn1OctetString headerPart = new Asn1OctetString();
  Asn1OctetString bodyPart = new Asn1OctetString();
  Asn1OctetString trailerPart = new Asn1OctetString();

  public SequenceRecord() {
    this.expectedTag = 48;
  }

  /**
   * The parts are encoded into a separate encoder first, so the outer tag and length can wrap
   * their combined bytes.
   */
  @Override
  public void writeTo(DerEncoder encoder)
      throws ProtocolException {
    DerEncoder der = new DerEncoder();
    this.headerPart.writeTo(der);
    this.bodyPart.writeTo(der);
    this.trailerPart.writeTo(der);
    der.setTag(this.expectedTag);
    encoder.append(der.encode());
  }

  /**
   * Returns the position reached when any part is incomplete, leaving that part to resume later.
   * Only after all three parts are complete is the end marker read.
   */
  @Override
  protected int parseContents(byte[] b, int start) {
    int pos = this.headerPart.decodeFrom(b, start);
    if (!this.headerPart.complete) {
      return pos;
    }
    pos = this.bodyPart.decodeFrom(b, pos);
    if (!this.bodyPart.complete) {
      return pos;
    }
    pos = this.trailerPart.decodeFrom(b, pos);
    if (!this.trailerPart.complete) {
      return pos;
    }
    return readEndMarker(b, pos);
  }
}
