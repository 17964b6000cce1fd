/*
 * A DER constructed element with tag 48 whose contents are a header part followed by a value part.
 * writeTo encodes both into a temporary encoder and wraps the result under the tag. parseContents
 * decodes them in the same order and stops early, returning the current position, when either part
 * is incomplete.
 */
package QuabeTix;

class AsnSequenceType extends AsnObject {

	DefaultHandler headerEncoder = new DefaultHandler();
	AsnOctetStringDecoder valueEncoder = new AsnOctetStringDecoder();

	public AsnSequenceType() {
		expectedTag = 48;
	}

	@Override
	public void writeTo(DerEncoder buffer) throws ProtocolException {
		DerEncoder innerOut = new DerEncoder();
		headerEncoder.writeTo(innerOut);
		valueEncoder.writeTo(innerOut);
		innerOut.setTag(expectedTag);
		buffer.append(innerOut.encode());
	}

	@Override
	protected int parseContents(byte[] buffer, int pos) {
		pos = headerEncoder.decodeFrom(buffer, pos);
		if (!headerEncoder.complete)
			return pos;

		pos = valueEncoder.decodeFrom(buffer, pos);
		if (!valueEncoder.complete)
			return pos;

		return readEndMarker(buffer, pos);
	}
}
