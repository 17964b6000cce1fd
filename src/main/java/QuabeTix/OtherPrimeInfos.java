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
    return new OtherPrimeInfo();
  }
  
  @Override
  public void writeTo(DerEncoder encoder) throws ProtocolException { DerEncoder contentEncoder = new DerEncoder();
    for (int index = 0; index < this.elements.size(); index++)
    {
      if (!(this.elements.get(index) instanceof OtherPrimeInfo)) throw new ProtocolException(222, "Type validation error in OtherPrimeInfos.");
      ((DerWritable)this.elements.get(index)).writeTo(contentEncoder);
    }
    contentEncoder.setTag(this.expectedTag);
    encoder.writeEncoded(contentEncoder.encode()); }
}
