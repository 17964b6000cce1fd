/*
 * Encodes and decodes a structure tagged 0x30 holding a sequence, an octet string and an optional
 * integer. parseContents returns early whenever an element is still incomplete, leaving partial
 * state in the element objects, and paddingChecked makes the look-ahead for the optional integer
 * happen only once.
 */
package QuabeTix;

class HttpConnectionHandler extends AsnObject {

    AsnSequenceType preface = new AsnSequenceType();
    AsnOctetStringDecoder settingsFrame = new AsnOctetStringDecoder();
    IntegerValue padding = new IntegerValue();

    private boolean paddingChecked = false;
    
    public HttpConnectionHandler() {
        super();
        this.expectedTag = 0x30;
    }

    @Override
    public void writeTo(DerEncoder encoder) throws ProtocolException {
        DerEncoder subCodec = new DerEncoder();
        preface.writeTo(subCodec);
        settingsFrame.writeTo(subCodec);
        // The optional integer is written only when its check flag is on, matching how
        // parseContents detects it.
        if (padding.getCheckEnabled()) {
            padding.writeTo(subCodec);
        }
        subCodec.setTag(expectedTag);
        encoder.append(subCodec.encode());        
    }

    @Override
    protected int parseContents(byte[] data, int index) {

        index = preface.decodeFrom(data, index);
        if (!preface.complete) {
            return index;
        }

        index = settingsFrame.decodeFrom(data, index);
        if (!settingsFrame.complete) {
            return index;
        }

        // Peeks without advancing the index: a next byte of 2 turns on decoding of the optional
        // integer. With no byte left yet it returns and checks on a later pass.
        if (!paddingChecked) {
            if (index >= data.length) {
                return index;
            }
            readFlag(data, index);
        }

        if (padding.getCheckEnabled()) {
            index = padding.decodeFrom(data, index);
            if (!padding.complete) {
                return index;
            }
        }
        index = readEndMarker(data, index);
        return index;
    }

    private void readFlag(byte[] data, int index) {
        padding.setCheckEnabled(readUnsignedByte(data, index) == 2);
        paddingChecked = true;
    }
}
