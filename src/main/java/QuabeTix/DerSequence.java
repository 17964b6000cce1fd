/*
 * Models a DER SEQUENCE of three parts in fixed order: an OidCodec header, a DerivedHandle body
 * and a ChunkedInputFilter trailer. Encoding and parsing both walk the parts in that same order.
 */
package QuabeTix;

class DerSequence extends AsnObject {
	OidCodec header;
	DerivedHandle body;
	ChunkedInputFilter trailer;

	public DerSequence() {
		header = new OidCodec();
		body = new DerivedHandle();
		expectedTag = 48;
		trailer = new ChunkedInputFilter();
		// Without an output sink the trailer expects tag 0x80. The sink constructor uses 0xA0
		// instead.
		trailer.setExpectedTag(128);
	}

	public DerSequence(ByteSink3 output) {
		header = new OidCodec();
		body = new DerivedHandle();
		expectedTag = 48;
		trailer = new ChunkedInputFilter(output);
		trailer.setExpectedTag(160);
	}

	@Override
	public void writeTo(DerEncoder dest) throws ProtocolException {
		// The parts are encoded into a temporary encoder so the whole group can be wrapped under
		// the SEQUENCE tag 0x30 before it is appended.
		DerEncoder buf = new DerEncoder();
		header.writeTo(buf);
		body.writeTo(buf);
		trailer.writeTo(buf);
		buf.setTag(expectedTag);
		dest.append(buf.encode());
	}

	@Override
	protected int parseContents(byte[] data, int offset) {
		// When a part is incomplete, parsing stops and returns the position reached, so later
		// parts are not touched.
		int pos = header.decodeFrom(data, offset);
		if (!header.complete) {
			return pos;
		} else {
			pos = body.decodeFrom(data, pos);
			if (!body.complete) {
				return pos;
			} else {
				pos = trailer.decodeFrom(data, pos);
				return !trailer.complete ? pos : readEndMarker(data, pos);
			}
		}
	}
}
