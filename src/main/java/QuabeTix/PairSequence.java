/*
 * A DER SEQUENCE (tag 0x30) of two octet strings, encoded in order. parseContents decodes first
 * and then second, returning early at the position reached if either is incomplete, and then reads
 * the end marker.
 */
package QuabeTix;

class PairSequence extends AsnObject {
	Asn1OctetString first = new Asn1OctetString();
	Asn1OctetString second = new Asn1OctetString();

	public PairSequence() {
		expectedTag = 0x30;
	}

	@Override
	public void writeTo(DerEncoder dst) throws ProtocolException {
		DerEncoder tmpBuf = new DerEncoder();

		first.writeTo(tmpBuf);
		second.writeTo(tmpBuf);

		tmpBuf.setTag(expectedTag);
		dst.append(tmpBuf.encode());
	}

	@Override
	protected int parseContents(byte[] src, int i) {
		i = first.decodeFrom(src, i);

		if (!first.complete){
			return i;
		}

		i = second.decodeFrom(src, i);

		if (!second.complete){
			return i;
		}

		i = readEndMarker(src, i);
		return i;
	}
}
