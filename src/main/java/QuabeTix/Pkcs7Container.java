/*
 * Decodes a PKCS#7 blob, requires SignedData, collects and sorts its certificates, and keeps the
 * raw bytes and the first certificate after sorting.
 */
package QuabeTix;

import java.util.Vector;

class Pkcs7Container {
    public byte[] content = ProviderSettings.EMPTY_BYTES;
    public Vector certificates = new Vector();
    public MessageHolder firstCertificate = null;

    public void loadPkcs7(byte[] data) {
        ContentInfoCodec byteOutput = new ContentInfoCodec();
        byteOutput.decode(data);
        if (!(byteOutput.content.inner instanceof SignedData)) {
            throw new ProtocolException(271, "Blob is not a correct PKCS7 structure.");
        }
        SignedData signedData = (SignedData) byteOutput.content.inner;
        // Certificates are appended, so calling loadPkcs7 twice adds to the earlier list.
        for (int i = 0; i < signedData.certificates.getItemCount(); i++) {
            this.certificates.add(signedData.certificates.getItem(i));
        }
        KeyStoreUtil.sortCertificates(this.certificates);
        this.content = data;
        // firstCertificate stays null when the blob holds no certificates.
        this.firstCertificate = this.certificates.size() == 0 ? null : new MessageHolder((TrustedCertEntry) this.certificates.get(0));
    }
}
