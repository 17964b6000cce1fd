/*
 * Encodes and decodes a value under tag 48 holding two children in fixed order, the string decoder
 * then the integer value.
 */
package QuabeTix;

class ComposedTlvCodec extends AsnObject {
    AsnOctetStringDecoder stringDecoder = new AsnOctetStringDecoder();
    IntegerValue integerValue = new IntegerValue();

    public ComposedTlvCodec() {
        this.expectedTag = 48;
    }

    @Override // QuabeTix.AsnObject
    public void writeTo(DerEncoder out) throws ProtocolException {
        DerEncoder encoder = new DerEncoder();
        // A fresh encoder collects both children so the tag frames their combined bytes.
        this.stringDecoder.writeTo(encoder);
        this.integerValue.writeTo(encoder);
        encoder.setTag(this.expectedTag);
        out.append(encoder.encode());
    }

    @Override // QuabeTix.AsnObject
    protected int parseContents(byte[] data, int startIndex) {
        // An incomplete child stops parsing at the index it reached, skipping the end marker.
        int nextIndex = this.stringDecoder.decodeFrom(data, startIndex);
        if (!this.stringDecoder.complete) {
            return nextIndex;
        }
        int nextIndex2 = this.integerValue.decodeFrom(data, nextIndex);
        if (!this.integerValue.complete) {
            return nextIndex2;
        }
        return readEndMarker(data, nextIndex2);
    }
}
