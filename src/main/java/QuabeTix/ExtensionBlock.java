/*
 * Builds and reads a record whose payload holds an optional pad-length byte, an int unusedBits
 * field, a header block and zero padding, and decodes that block into header items. Flag value 8
 * in the minor version marks padding, flag value 4 marks the block critical, and encoding sets
 * major version 5.
 */
package QuabeTix;

import java.util.Vector;

class ExtensionBlock extends RecordHeader {
    private HeaderDecoderContext context = null;
    private int padLength = 0;
    private int unusedBits = 0;
    private byte[] payload2 = null;
    private Vector items = new Vector();

    public Vector getItems() {
        return this.items;
    }

    public boolean isCritical() {
        return (getMinorVersion() & 4) == 4;
    }

    public ExtensionBlock(HeaderDecoderContext context) {
        this.context = context;
    }

    @Override // QuabeTix.RecordHeader
    public byte[] encode() {
        BinaryBuffer data = new BinaryBuffer();
        int i = this.padLength;
        // Padding is signalled by flag 8 and its length written first; that many zero bytes follow
        // the block.
        if (i > 0) {
            data.writeByte(i);
            setMinorVersion(getMinorVersion() | 8);
        }
        data.writeInt(this.unusedBits);
        data.writeBytes(this.payload2);
        int i2 = this.padLength;
        if (i2 > 0) {
            data.writeBytes(new byte[i2]);
        }
        setMajorVersion(5);
        setPayload(data.toByteArray());
        return super.encode();
    }

    @Override // QuabeTix.RecordHeader
    public void decode(byte[] data) {
        super.decode(data);
        BinaryBuffer outer = new BinaryBuffer(getPayload());
        int len = getLength();
        if ((getMinorVersion() & 8) == 8) {
            this.padLength = outer.readByte() & 255;
            // For example a length of 20 with pad byte 3 leaves 16 bytes, of which the int takes 4
            // and the block 12.
            len = (len - 1) - this.padLength;
        }
        this.unusedBits = outer.readInt();
        int len2 = len - 4;
        byte[] block = outer.readBytes(len2);
        this.payload2 = block;
        // The padding was already removed from len, so the decoded header range covers all of
        // block.
        this.items = HeadersFrame.decodeHeaders(block, 0, block.length, this.context);
    }
}
