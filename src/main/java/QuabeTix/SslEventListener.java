package QuabeTix;

/**
 * Callbacks for TLS negotiation events.
 */
public interface SslEventListener {

  /** Reports the server's certificate so the application can decide whether to accept it.
   * @param certEncoded  A binary-encoded certificate.
   * @param certSubject  The subject of the certificate.
   * @param certIssuer  The certificate issuer.
   * @param status  The verification status of the certificate.
   * @param accept  Set to indicate whether the certificate is accepted.
   */
  void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept);

  /** Reports status messages about the SSL connection. */
  void fireSSLStatus(String message);
}
