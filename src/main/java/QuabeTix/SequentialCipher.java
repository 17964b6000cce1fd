/*
 * DER SEQUENCE (tag 48) holding a ResponseBuffer then an OctetValue. writeTo encodes both into a
 * nested encoder before appending. parseContents decodes them in order, advancing only while each
 * part is complete, then reads the end marker.
 */
package QuabeTix;

class SequentialCipher extends AsnObject {

	ResponseBuffer buffer1 = new ResponseBuffer();
	OctetValue buffer2 = new OctetValue();

	public SequentialCipher() {
		expectedTag = 48;
	}

	@Override
	public void writeTo(DerEncoder encoder) throws ProtocolException {
		DerEncoder ms = new DerEncoder();
		buffer1.writeTo(ms);
		buffer2.writeTo(ms);
		ms.setTag(expectedTag);
		encoder.append(ms.encode());
	}

	@Override
	protected int parseContents(byte[] bb, int offset) {
		offset = buffer1.decodeFrom(bb, offset);
		if (buffer1.complete) {
			offset = buffer2.decodeFrom(bb, offset);
			if (buffer2.complete) {
				offset = readEndMarker(bb, offset);
			}
		}
		return offset;
	}
}
