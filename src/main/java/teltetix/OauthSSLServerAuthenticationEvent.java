package teltetix;

/**
 * Certificate check event; the listener sets accept to decide whether the server certificate is
 * taken.
 */
public class OauthSSLServerAuthenticationEvent extends java.util.EventObject {
  /**
  * The encoded certificate. 
  */
  public byte[] certEncoded;

  /**
  * The subject of the certificate. 
  */
  public String certSubject;

  /**
  * The issuer of the certificate.
   */
  public String certIssuer;

  /**
  * A message describing the status of the certificate.
   */
  public String status;

  /**
  * Whether to accept the certificate.
   */
  public boolean accept;

  /**
   * Only code in this package creates it; all fields start null or false.
   */
  OauthSSLServerAuthenticationEvent( Object source )
  {
    super( source );
    certEncoded = null;
    certSubject = null;
    certIssuer = null;
    status = null;
    // The certificate counts as refused unless the listener sets accept to true.
    accept = false;
  }

}
