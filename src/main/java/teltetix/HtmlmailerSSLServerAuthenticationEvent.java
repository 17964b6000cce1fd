package teltetix;

import java.util.EventObject;

/**
 * The accept field starts with the engine's verdict, and the value left after the handler returns
 * is passed back to the engine.
 */
public class HtmlmailerSSLServerAuthenticationEvent extends EventObject {

  /**
   * The encoded certificate.
   */
  public byte[] certEncoded = null;

  /**
   * The certificate subject.
   */
  public String certSubject = null;

  /**
   * The certificate issuer.
   */
  public String certIssuer = null;

  /**
   * The certificate status.
   */
  public String status = null;

  /**
   * Set this parameter to accept or reject the server certificate.
   */
  public boolean accept = false;

  HtmlmailerSSLServerAuthenticationEvent(Object source) {
    super(source);
  }

}
