/*
 * Holds a DER SEQUENCE (tag 48, 0x30) whose elements must all be ContentInfoCodec. When parsing,
 * each element is created through newElement. When writing, the elements are encoded in list order
 * into a nested encoder, which is then wrapped with the sequence tag and appended to the caller's
 * buffer.
 */
package QuabeTix;

class ContentInfoList extends SequenceBase {

    /**
     * Initializes a new instance of the ContentInfoList class.
     */
    public ContentInfoList() {
        expectedTag = 48;
    }

    /**
     * Write this ContentList to an DerEncoder.
     *
     * @param buffer destination buffer.
     * @throws ProtocolException unrecoverable state due to unknown type in contents.
     */
    @Override
    public void writeTo(DerEncoder buffer) throws ProtocolException {
        // Encoding into a separate encoder first lets the outer tag carry the length of the
        // finished contents.
        DerEncoder newBuffer = new DerEncoder();
        for (int i = 0; i < elements.size(); ++i) {
            if (elements.get(i) instanceof ContentInfoCodec) {
                ((ContentInfoCodec)elements.get(i)).writeTo(newBuffer);
            } else {
                // Any element of another type aborts the whole write with code 222, and nothing is
                // appended to buffer.
                throw new ProtocolException(222, "Type validation error in ContentInfos.");
            }
        }
        newBuffer.setTag(expectedTag);
        buffer.append(newBuffer.encode());
    }

    @Override
    protected AsnObject newElement() {
        return new ContentInfoCodec();
    }
}
