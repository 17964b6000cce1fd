/*
 * Specializes the element for tag 4, optionally seeded with contents that writeTo emits under that
 * tag.
 */
package QuabeTix;

class AsnOctetStringDecoder extends AsnObject {

	public AsnOctetStringDecoder() {
		expectedTag = 4;
	}

	public AsnOctetStringDecoder(byte b[]) {
		expectedTag = 4;
		contents = b;
	}

	@Override
	public void writeTo(DerEncoder enc) throws ProtocolException {
		enc.writeTagged(contents, expectedTag);
	}

}
