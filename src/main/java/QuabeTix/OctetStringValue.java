/*
 * Wraps raw contents under tag 3 and writes them through DerEncoder.writeBitBytes with that same
 * tag.
 */
package QuabeTix;

class OctetStringValue
  extends AsnObject
{
  public OctetStringValue()
  {
    expectedTag = 3;
  }
  
  public OctetStringValue(byte[] value) {
    expectedTag = 3;
    contents = value;
  }
  

  @Override
  public void writeTo(DerEncoder buf)
    throws ProtocolException
  {
    buf.writeBitBytes(contents, expectedTag);
  }
}
