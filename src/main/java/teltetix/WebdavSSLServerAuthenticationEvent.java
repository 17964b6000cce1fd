/*
 * Carries a server certificate's encoded bytes, subject, issuer and status string for listeners.
 */
package teltetix;

public class WebdavSSLServerAuthenticationEvent extends java.util.EventObject {
  public byte[] certEncoded;
  public String certSubject;
  public String certIssuer;
  public String status;
  /**
   * Public and writable; starts false at construction.
   */
  public boolean accept;
  
  
  WebdavSSLServerAuthenticationEvent(Object source) {
    super(source);
    
    certEncoded = null;
    certSubject = null;
    certIssuer = null;
    status = null;
    accept = false;
  }

}
