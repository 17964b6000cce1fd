/*
 * DER SEQUENCE (tag 48) of a purpose identifier followed by an attribute set. writeTo encodes both
 * into a nested encoder and appends it as one sequence. parseContents decodes them in that order
 * and returns early, before reading the end marker, when either part is incomplete.
 */
package QuabeTix;

class KeyDerivationSequence extends AsnObject
{
  DefaultKeyPurposeId purposeId;
  AttributeSetType attributeSet;

  public KeyDerivationSequence()
  {
    purposeId = new DefaultKeyPurposeId();
    attributeSet = new AttributeSetType();


    expectedTag = 48;
  }

  @Override
  public void writeTo(DerEncoder asn) throws ProtocolException
  {
    DerEncoder samples = new DerEncoder();

    purposeId.writeTo(samples);
    attributeSet.writeTo(samples);

    samples.setSequenceTag();

    asn.append(samples.encode());
  }

  @Override
  protected int parseContents(byte[] data, int offset)
  {
    offset = purposeId.decodeFrom(data, offset);
    if (!purposeId.complete)
      return offset;

    offset = attributeSet.decodeFrom(data, offset);
    if (!attributeSet.complete)
      return offset;


    return readEndMarker(data, offset);
  }
}
