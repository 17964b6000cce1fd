package teltetix;

import java.util.EventObject;

/*
 * SnppSSLServerAuthenticationEvent to the caller
 */

public class SnppSSLServerAuthenticationEvent extends EventObject {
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
   * Package-private; Snpp seeds accept from the engine and copies the value back after the
   * handler.
   */
  SnppSSLServerAuthenticationEvent(Object source) {
    super(source);
  }
}
