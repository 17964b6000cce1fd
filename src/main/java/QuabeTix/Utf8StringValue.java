/*
 * Holds a UTF8String value: writeTo writes the raw contents under tag 12.
 */
package QuabeTix;

class Utf8StringValue extends AsnObject {     
  public Utf8StringValue() {
    expectedTag = 12;
  }

  @Override
  public void writeTo(DerEncoder buffer) throws ProtocolException  {
    buffer.writeTagged(contents, expectedTag);
  }
}
