/*
 * Event object exposing a certificate's encoded bytes, subject, issuer and status as public
 * fields, plus a writable accept flag that starts false.
 */
package teltetix;

public class CaldavSSLServerAuthenticationEvent extends java.util.EventObject {

  public byte[] certEncoded;
  public String certSubject;
  public String certIssuer;
  public String status;
  public boolean accept;

  /* Generic constructor. */
  CaldavSSLServerAuthenticationEvent(Object source) {
    super(source);
    certEncoded = null;
    certSubject = null;
    certIssuer = null;
    status = null;
    accept = false;
  }

}
