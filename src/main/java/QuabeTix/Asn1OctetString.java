/*
 * Writes its contents through the integer-bytes writer under tag 0x02, which the constructor sets
 * as the expected tag.
 */
package QuabeTix;

class Asn1OctetString extends AsnObject {
    public Asn1OctetString() {
        this.expectedTag = 0x02;
    }

    @Override
	public void writeTo(DerEncoder buffer) throws ProtocolException {
        buffer.writeIntegerBytesWithTag(this.contents, this.expectedTag);
    }

}
