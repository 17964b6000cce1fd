/*
 * Encodes and decodes three child values in a fixed order under tag 48, the SEQUENCE tag. When
 * encodedBytes is set, writeTo emits those bytes unchanged instead of encoding the children.
 * parseContents decodes the children in order and stops at the first incomplete one, returning its
 * position.
 */
package QuabeTix;

class SequenceStructure extends AsnObject {

    SignedMessageCodec firstElement;
    AlgorithmParams secondElement;
    OctetStringValue thirdElement;
    byte[] encodedBytes;
    
    public SequenceStructure() {
        firstElement = new SignedMessageCodec();
        secondElement = new AlgorithmParams();
        thirdElement = new OctetStringValue();
        encodedBytes = null;
        
        expectedTag = 48;
        }

    @Override
    public void writeTo(DerEncoder buffer) throws ProtocolException
    {
        // Stored bytes take precedence, so changing a child has no effect on the output while
        // encodedBytes is not null.
        if (encodedBytes != null) {
            buffer.writeRaw(encodedBytes);
        } else {
            DerEncoder data = new DerEncoder();

            firstElement.writeTo(data);
            secondElement.writeTo(data);
            thirdElement.writeTo(data);

            data.setTag(expectedTag);

            buffer.append(data.encode());
        }
    }

    @Override
    protected int parseContents(byte[] bytes, int pos) {
        pos = firstElement.decodeFrom(bytes, pos);
        if (!firstElement.complete) {
            return pos;
        }

        pos = secondElement.decodeFrom(bytes, pos);
        if (!secondElement.complete) {
            return pos;
        }

        pos = thirdElement.decodeFrom(bytes, pos);
        if (!thirdElement.complete) {
            return pos;
        }

        return readEndMarker(bytes, pos);
    }
}
