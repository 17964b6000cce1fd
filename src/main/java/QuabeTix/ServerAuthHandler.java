/*
 * Handles TLS server certificate events and status messages. Each certificate event stores the
 * encoded certificate and the three strings passed with it, then sets accept[0] to true only when
 * every non-empty expected* value matches its argument. Status messages are appended to log, one
 * per line.
 */
package QuabeTix;

public class ServerAuthHandler implements SslEventListener {

    private byte[] certificate;
    private StringBuffer log = new StringBuffer();

    private String subject;
    private String issuer;
    private String commonName;
    private String hostName;

    private String expectedName = "";
    private String expectedHost = "";
    private String expectedIssuer = "";
    private String expectedFingerprint = "";

    public ServerAuthHandler() {
        this.subject = "";
        this.issuer = "";
        this.commonName = "";
        this.hostName = "";
    }

    public void clearLog() {
        // Replaces the buffer instead of clearing it in place.
        log = new StringBuffer();
    }

    @Override
    public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
        this.certificate = certEncoded;
        commonName = certSubject;
        subject = certIssuer;
        issuer = status;
        // An accept[0] that is already true is kept; nothing here ever sets it back to false.
        if (accept[0]) {
            return;
        }
        // With no expectations configured, the decision is left as it came in.
        if (expectedName.length() == 0 && expectedHost.length() == 0 && expectedIssuer.length() == 0 && expectedFingerprint.length() == 0) {
            return;
        }
        // Each configured value must equal its argument exactly and case-sensitively; any mismatch
        // returns with accept[0] unchanged.
        if (expectedIssuer.length() != 0 && !expectedIssuer.equals(certIssuer)) {
            return;
        }
        if (expectedName.length() != 0 && !expectedName.equals(certSubject)) {
            return;
        }
        if (expectedHost.length() != 0 && !expectedHost.equals(status)) {
            return;
        }
        if (expectedFingerprint.length() != 0) {
            try {
                CertHandle certHandle = new CertHandle(certEncoded);
                // Compares against the MD5 thumbprint string from CertHandle; a certificate that
                // fails to parse is not accepted.
                if (!expectedFingerprint.equals(certHandle.getMd5Thumbprint())) {
                    return;
                }
            } catch (ProtocolException ignored) {
                return;
            }
        }
        accept[0] = true;
    }

    @Override
    public void fireSSLStatus(String message) {
        // Each message ends with CRLF.
        log.append(message + "\r\n");
    }
}
