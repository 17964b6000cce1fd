package teltetix;

/**
 * Holds the encoded certificate bytes, its subject, issuer and status text, and a writable accept
 * flag that starts false.
 */
public class RestSSLServerAuthenticationEvent extends java.util.EventObject {

  public byte[] certEncoded = null;

  public String certSubject = null;

  public String certIssuer = null;

  public String status = null;

  public boolean accept = false;

  RestSSLServerAuthenticationEvent(Object source) {
    super(source);
  }
}
