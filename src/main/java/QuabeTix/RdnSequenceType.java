/*
 * Encodes and decodes a tag 49 collection whose elements must each be a ContentInfoCodec; decoding
 * obtains each element through newElement.
 */
package QuabeTix;

class RdnSequenceType extends SequenceBase {
    public RdnSequenceType() {
        this.expectedTag = 49;
    }

    @Override // QuabeTix.SequenceBase, QuabeTix.AsnObject
    public void writeTo(DerEncoder out) throws ProtocolException {
        DerEncoder encoder = new DerEncoder();
        // Types are checked while writing, so a wrong element throws code 222 after earlier ones
        // went into the scratch encoder, leaving out untouched.
        for (int i = 0; i < this.elements.size(); i++) {
            if (!(this.elements.get(i) instanceof ContentInfoCodec)) {
                throw new ProtocolException(222, "Type validation error in RDNSequence.");
            }
            ((ContentInfoCodec) this.elements.get(i)).writeTo(encoder);
        }
        encoder.setTag(this.expectedTag);
        out.append(encoder.encode());
    }

    @Override // QuabeTix.SequenceBase
    protected AsnObject newElement() {
        return new ContentInfoCodec();
    }
}
