/*
 * Encodes and decodes a DER SEQUENCE (tag 48) made of a content-type OID followed by content
 * wrapped in the context tag 160. When parsing, the OID chooses how the nested content is read.
 * Each step returns its current position early while its element is incomplete.
 */
package QuabeTix;

class EnvelopedDataInfo extends AsnObject {
    OidCodec contentTypeOid = new OidCodec();
    NestedCodec content = new NestedCodec(160);

    public EnvelopedDataInfo() {
        this.expectedTag = 48;
    }

    @Override
    public void writeTo(DerEncoder buf) throws ProtocolException {
        // The children are encoded into a separate buffer first, so their total length is known
        // when the outer tag is applied.
        DerEncoder data = new DerEncoder();
        this.contentTypeOid.writeTo(data);
        this.content.writeTo(data);
        data.setTag(this.expectedTag);
        buf.append(data.encode());
    }

    @Override
    protected int parseContents(byte[] buf, int offset) {
        int pos = this.contentTypeOid.decodeFrom(buf, offset);
        if (!this.contentTypeOid.complete) {
            return pos;
        } else {
            // This one OID's content is read as a NullSection; every other content type is read as
            // a generic object.
            if (this.contentTypeOid.oid.equals("1.2.840.113549.1.9.22.1")) {
                pos = this.content.readNested(buf, pos, new NullSection());
                if (!this.content.complete) {
                    return pos;
                }
            } else {
                // An unrecognized content type is read over whole; callers skip it by its OID.
                AsnObject value = new AsnObject();
                value.setCheckTag(false);
                pos = this.content.readNested(buf, pos, value);
                if (!this.content.complete) {
                    return pos;
                }
            }

            return this.readEndMarker(buf, pos);
        }
    }
}
