package teltetix;

import java.util.EventObject;

/*
 * SmtpSSLServerAuthenticationEvent to the caller
 */

public class SmtpSSLServerAuthenticationEvent extends EventObject {
  /** The encoded certificate. */
  public byte[] certEncoded = null;

  /** The certificate subject. */
  public String certSubject = null;

  /** The name of the certificate issuer. */
  public String certIssuer = null;

  /** The status of this certificate. */
  public String status = null;

  /** Set to true to accept the server certificate, or false to reject it. */
  public boolean accept = false;

  /**
   * Package-private; accept is a field the handler may overwrite, and the firing code can read it
   * back after the handler returns.
   */
  SmtpSSLServerAuthenticationEvent(Object source) {
    super(source);
  }
}
