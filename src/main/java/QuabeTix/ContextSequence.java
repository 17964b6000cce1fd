/*
 * Holds an OID name, a data payload and optional extra bytes, and DER-encodes them as one
 * SEQUENCE: a flag integer, the OID in its own SEQUENCE, the data wrapped under tag 4, then the
 * extra bytes if present.
 */
package QuabeTix;

class ContextSequence extends AsnObject
{
  String name;
  byte[] data;
  byte[] extra;
  
  public ContextSequence()
  {
    expectedTag = 48;
  }
  
  @Override
  public void writeTo(DerEncoder out) throws ProtocolException {
    // The flag is 1 only for non-null, non-empty extra; a zero-length array counts as absent.
    int ec = extra != null && extra.length > 0 ? 1 : 0;
    DerEncoder buf = new DerEncoder();
    buf.beginSequence();
    buf.writeInt(ec);
    buf.beginSequence();
    buf.writeOid(name);
    buf.endSequence();
    buf.beginConstructed(4);
    buf.writeBytesWithTag(data, 4);
    buf.endConstructed();
    // The extra bytes are written only when the flag is 1, so a decoder can use the leading
    // integer to know whether they follow.
    if (ec != 0) buf.writeBytesWithTag(extra, 129);
    buf.endSequence();
    out.append(buf.encode());
  }
}
