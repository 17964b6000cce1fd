package teltetix;

/**
 * Information about the server certificate is presented through this event.
 * 
 * The event handler can choose to accept or reject the certificate by setting <i>accept</i>
 * to true or false.
 */
public class WebuploadSSLServerAuthenticationEvent extends java.util.EventObject {
 
  /**
   * accept defaults to false, so the certificate counts as rejected unless a handler sets it to
   * true. The other fields are inputs for that decision.
   */
  public byte[] certEncoded = null;
  public String certSubject = null;
  public String certIssuer = null;
  public String status = null;
  public boolean accept = false;

  /**
   * Creates a new WebuploadSSLServerAuthenticationEvent.
   * 
   * @param source The source object for the event.
   */
  WebuploadSSLServerAuthenticationEvent(Object source) {
    super(source);
  }
}
