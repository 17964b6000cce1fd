/*
 * Encodes a DER SEQUENCE with tag 0x30 of Pkcs7ContentParser elements, written in order through a
 * nested encoder. newElement supplies that type when elements are read.
 */
package QuabeTix;

class SafeContentsSequence extends SequenceBase {

  public SafeContentsSequence() {
    this.expectedTag = 0x30;
  }

  @Override
  public void writeTo(DerEncoder der) throws ProtocolException {
    DerEncoder obj = new DerEncoder();
    for (int i = 0; i < elements.size(); i++) {
      // Any other element type aborts with error 222 before anything is appended to der.
      if (!(elements.get(i) instanceof Pkcs7ContentParser)) {
        throw new ProtocolException(222, "Type validation error in SafeContents.");
      }
      Pkcs7ContentParser content = (Pkcs7ContentParser) elements.get(i);
      content.writeTo(obj);
    }
    obj.setTag(expectedTag);
    der.append(obj.encode());
  }

  @Override
  protected AsnObject newElement() {
    return new Pkcs7ContentParser();
  }
}
