/*
 * OtherPrimeInfos is a DER SEQUENCE whose elements are all SequenceRecord objects: newElement
 * supplies them, and writeTo writes each into a nested encoder and wraps the result under tag 48.
 */
package QuabeTix;

class OtherPrimeInfos extends SequenceBase
{
  public OtherPrimeInfos() {
    super();
    // DER SEQUENCE tag
    this.expectedTag = 48;
  }
  
  @Override
  protected AsnObject newElement() {
    return new SequenceRecord();
  }
  
  @Override
  public void writeTo(DerEncoder encoder) throws ProtocolException { DerEncoder contentEncoder = new DerEncoder();
    for (int index = 0; index < this.elements.size(); index++)
    {
      // A non-SequenceRecord element stops encoding with error 222. The parts already written go
      // only to the nested encoder, so the outer encoder gets nothing.
      if (!(this.elements.get(index) instanceof SequenceRecord)) throw new ProtocolException(222, "Type validation error in OtherPrimeInfos.");
      ((AsnObject)this.elements.get(index)).writeTo(contentEncoder);
    }
    contentEncoder.setTag(this.expectedTag);
    encoder.writeEncoded(contentEncoder.encode()); }
}
