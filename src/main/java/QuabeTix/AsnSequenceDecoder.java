/*
 * Encodes and decodes a two-part ASN.1 SEQUENCE (tag 48, 0x30): the headerEncoder part followed by
 * the valueEncoder part. Both parts are written and read in that order, and decoding can stop
 * partway when data runs short.
 */
package QuabeTix;

class AsnSequenceDecoder extends AsnObject {

    DefaultTcpListener headerEncoder = new DefaultTcpListener();

    DerSequence valueEncoder = new DerSequence();

    public AsnSequenceDecoder() {
        this.expectedTag = 48;
    }

    @Override
    public void writeTo(DerEncoder out) throws ProtocolException {
        // Both parts are encoded into a separate buffer first, so the sequence header written to
        // out can carry their combined length.
        DerEncoder content = new DerEncoder();
        this.headerEncoder.writeTo(content);
        this.valueEncoder.writeTo(content);
        content.setTag(this.expectedTag);
        out.append(content.encode());
    }

    @Override
    protected int parseContents(byte[] data, int offset) {
        // A partial header returns its stop offset so a later call can resume there. The value is
        // read only after the header is complete, and the end marker only after the value.
        int next = this.headerEncoder.decodeFrom(data, offset);
        if (!this.headerEncoder.complete) {
            return next;
        }
        int end = this.valueEncoder.decodeFrom(data, next);
        return !this.valueEncoder.complete ? end : readEndMarker(data, end);
    }
}
