/*
 * Carries a client certificate's encoding, subject, issuer and status for one connection; the
 * handler sets accept, which fireSSLClientAuthentication copies back even if the handler throws.
 */
package teltetix;

public class IpdaemonSSLClientAuthenticationEvent extends java.util.EventObject
{
  public String connectionId;  
  public byte[] certEncoded;  
  public String certSubject;  
  public String certIssuer;  
  public String status;  
  public boolean accept;  

  IpdaemonSSLClientAuthenticationEvent(Object src)
  {
    super(src);

    this.connectionId = null;
    this.certEncoded = null;
    this.certSubject = null;
    this.certIssuer = null;
    this.status = null;
    this.accept = false;

  }
}
