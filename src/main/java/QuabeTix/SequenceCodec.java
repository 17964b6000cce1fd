/*
 * Encodes and decodes an ASN.1 SEQUENCE (tag 0x30) holding an IntegerValue followed by an
 * AsnOctetStringDecoder. writeTo writes both fields into a nested DerEncoder and appends it
 * tagged, and parseContents decodes them in order.
 */
package QuabeTix;

class SequenceCodec extends AsnObject {

    IntegerValue versionField = new IntegerValue();
    AsnOctetStringDecoder algorithmField = new AsnOctetStringDecoder();

    public SequenceCodec(){
        expectedTag = 0x30;
    }

    @Override
    public void writeTo(DerEncoder dest) throws ProtocolException {
        DerEncoder sequence = new DerEncoder();

        versionField.writeTo(sequence);
        algorithmField.writeTo(sequence);

        sequence.setTag(expectedTag);
        dest.append(sequence.encode());
    }

    @Override
    protected int parseContents(byte[] source, int id){

        id = versionField.decodeFrom(source, id);
        // Parsing stops at the offset reached while a field is incomplete, so the end marker is
        // read only after both fields finish.
        if(!versionField.complete){
            return id;
        }

        id = algorithmField.decodeFrom(source, id);
        if(!algorithmField.complete){
            return id;
        }

        return readEndMarker(source, id);
    }
}
