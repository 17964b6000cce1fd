/*
 * Holds display data for one certificate, computing its MD5, SHA-1 and SHA-256 fingerprints from
 * the encoded certificate on first request and caching them.
 */
package QuabeTix;

class CertificateEntry {
    String subjectName = "";
    String issuerName = "";
    String md5Fingerprint = "";
    String sha1Fingerprint = "";
    String sha256Fingerprint = "";
    TrustedCertEntry certificate = null;
    String localKeyId = "";
    boolean selected = false;

    /**
     * An empty field means the fingerprint has not been computed yet. A preset non-empty value is
     * returned as is, and with no certificate an empty field stays empty.
     */
    public String getMd5Fingerprint() {
        if (this.md5Fingerprint.length() == 0 && this.certificate != null) {
            this.md5Fingerprint = KeyStoreUtil.fingerprint("MD5", this.certificate.getEncoded());
        }
        return this.md5Fingerprint;
    }

    public String getSha1Fingerprint() {
        if (this.sha1Fingerprint.length() == 0 && this.certificate != null) {
            this.sha1Fingerprint = KeyStoreUtil.fingerprint("SHA1", this.certificate.getEncoded());
        }
        return this.sha1Fingerprint;
    }

    public String getSha256Fingerprint() {
        if (this.sha256Fingerprint.length() == 0 && this.certificate != null) {
            this.sha256Fingerprint = KeyStoreUtil.fingerprint("SHA256", this.certificate.getEncoded());
        }
        return this.sha256Fingerprint;
    }
}
