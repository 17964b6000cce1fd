package QuabeTix;

/**
 * RSAPublicKey (RFC 8017 A.1.1): SEQUENCE { modulus INTEGER, publicExponent INTEGER }.
 */
class RsaPublicKey extends AsnObject {

	AsnObject modulus = new AsnObject();
	AsnObject publicExponent = new AsnObject();

	public RsaPublicKey() {
		expectedTag = 0x30;
		modulus.expectedTag = 0x02;
		publicExponent.expectedTag = 0x02;
	}

	@Override
	public void writeTo(DerEncoder out) throws ProtocolException {
		DerEncoder t = new DerEncoder();
		modulus.writeTo(t);
		publicExponent.writeTo(t);
		t.setTag(expectedTag);
		out.append(t.encode());
	}

	@Override
	protected int parseContents(byte[] in, int i) {
		i = modulus.decodeFrom(in, i);
		if (!modulus.complete) {
			return i;
		}
		i = publicExponent.decodeFrom(in, i);
		if (!publicExponent.complete) {
			return i;
		}
		return readEndMarker(in, i);
	}
}
