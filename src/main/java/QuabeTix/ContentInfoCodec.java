/*
 * Decodes and encodes a SEQUENCE (tag 0x30) holding an object identifier followed by an optional
 * content element under context tag 0xA0. On decoding, the identifier is read first and decides
 * which codec parses the nested content. Four of the six codecs receive the sink given to the
 * constructor. Encoding writes the identifier, and the content only while its check flag is on.
 */
package QuabeTix;

class ContentInfoCodec extends AsnObject {
    OidCodec contentType = new OidCodec();
    NestedCodec content = new NestedCodec(0xA0); /* context-specific */

    private ByteSink3 sink;

    public ContentInfoCodec() {
        this.expectedTag = 0x30;
    }

    public ContentInfoCodec(ByteSink3 sink) {
        this.sink = sink;
        this.expectedTag = 0x30;
    }

    @Override
	public void writeTo(DerEncoder buffer) throws ProtocolException {
        // The children go into a separate encoder so that the whole group can be wrapped under the
        // sequence tag as one unit.
        DerEncoder temp = new DerEncoder();
        this.contentType.writeTo(temp);
        if (this.content.getCheckEnabled())
            this.content.writeTo(temp);

        temp.setTag(this.expectedTag);
        buffer.append(temp.encode());
    }

    @Override
	protected int parseContents(byte[] buffer, int offset) {
        offset = this.contentType.decodeFrom(buffer, offset);
        if (!this.contentType.complete)
            return offset;

        // If the identifier alone fills the sequence, there is no content field; for example, a
        // 2-byte header plus 9 content bytes against a contentLength of 11 turns the check off.
        int endOffset = this.contentType.headerLength + this.contentType.contentLength;
        // For indefinite length, two zero bytes right after the identifier mark the end, so there
        // is no content; with fewer than two bytes left, the offset is returned to wait for more
        // data.
        if (this.indefinite) {
            if (offset + 1 < buffer.length) {
                if ((this.readUnsignedByte(buffer, offset) == 0x00) && (this.readUnsignedByte(buffer, offset + 1) == 0x00))
                    this.content.setCheckEnabled(false);
            }
            else
                return offset;
        }
        else if (endOffset >= this.contentLength)
            this.content.setCheckEnabled(false);

        if (this.content.getCheckEnabled()) {
            // Any identifier not listed here stops decoding with error 224.
            if (this.contentType.oid.equals("1.2.840.113549.1.7.3"))
                offset = this.content.readNested(buffer, offset, new LayeredCodec(this.sink));
            else if (this.contentType.oid.equals("1.2.840.113549.1.7.2"))
                offset = this.content.readNested(buffer, offset, new SignedData(this.sink));
            else if (this.contentType.oid.equals("1.2.840.113549.1.7.1"))
                offset = this.content.readNested(buffer, offset, new ChunkedInputFilter(this.sink));
            else if (this.contentType.oid.equals("1.2.840.113549.1.9.16.1.9"))
                offset = this.content.readNested(buffer, offset, new WrappedContentCodec(this.sink));
            else if (this.contentType.oid.equals("1.2.840.113549.1.7.6"))
                offset = this.content.readNested(buffer, offset, new RawContentCodec());
            else if (this.contentType.oid.equals("1.3.6.1.5.5.7.12.3"))
                offset = this.content.readNested(buffer, offset, new PaddedRecordCodec());
            else
                throw new ProtocolException(224,
                        "Unrecognized Content-Type object identifier " + this.contentType.oid);
        }

        // An unfinished nested element returns the current offset so parsing can resume; otherwise
        // the closing marker is read.
        return this.content.getCheckEnabled() && !this.content.complete ? offset : this.readEndMarker(buffer, offset);
    }

}
