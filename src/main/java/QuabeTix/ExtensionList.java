/*
 * Encodes a DER sequence whose elements must all be HeaderCodec instances. Elements are encoded
 * into a buffer, which is tagged and then copied into the destination.
 */
package QuabeTix;

class ExtensionList extends SequenceBase {
  public ExtensionList() {
    super();
    expectedTag = 48;
  }

  @Override
  public void writeTo(DerEncoder dest) throws ProtocolException {
    DerEncoder d = new DerEncoder();
    // Any element of another type stops the encoding with error 222 before anything reaches dest.
    for (int i = 0; i < elements.size(); i++) {
      if (elements.get(i) instanceof HeaderCodec) {
        ((HeaderCodec) elements.get(i)).writeTo(d);
      }
      else {
        throw new ProtocolException(222, "Type validation error in Extensions.");
      }
    }

    // Tag 48 (0x30) is the DER SEQUENCE tag.
    d.setTag(expectedTag);
    byte[] data = d.toBytes();
    dest.writeRaw(data);
  }

  @Override
  protected AsnObject newElement() {
    // Supplies HeaderCodec as the element type, the only type writeTo accepts.
    return new HeaderCodec();
  }
}
