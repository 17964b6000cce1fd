/*
 * Carries a certificate list in a record: decode keeps the raw payload and parses it through
 * HeadersFrame.decodeHeaders into a Vector, and encode re-emits those raw bytes under major
 * version 9, so edits to the returned Vector are not encoded.
 */
package QuabeTix;

import java.util.Vector;

class CertificateListMessage extends RecordHeader {

    private byte[] rawCertificates = null;
    private Vector certificates = new Vector();
    private CertificateContext context = null;

    public CertificateListMessage(CertificateContext context) {
        this.context = context;
    }

    public Vector getCertificates() {
        return certificates;
    }

    /**
     * Tests bit 0x04 of the minor version.
     */
    public boolean isFlagSet() {
        return (getMinorVersion() & 4) == 4;
    }

    @Override
    public byte[] encode() {
        BinaryBuffer buffer = new BinaryBuffer();
        buffer.writeBytes(rawCertificates);
        setMajorVersion(9);
        setPayload(buffer.toByteArray());
        return super.encode();
    }

    @Override
    public void decode(byte[] encoded) {
        super.decode(encoded);

        BinaryBuffer buffer = new BinaryBuffer(getPayload());
        this.rawCertificates = buffer.toBytes();

        certificates = HeadersFrame.decodeHeaders(this.rawCertificates, 0, this.getLength(), context);
    }
}
