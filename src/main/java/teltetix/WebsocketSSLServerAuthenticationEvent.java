/*
 * Holds a server certificate's encoded bytes, subject, issuer and status, plus a writable accept
 * flag that starts false.
 */
package teltetix;

import java.util.EventObject;

public class WebsocketSSLServerAuthenticationEvent extends EventObject {
  public byte[] certEncoded = null;
  public String certSubject = null;
  public String certIssuer = null;
  public String status = null;
  public boolean accept = false;
  
  WebsocketSSLServerAuthenticationEvent(Object source) {
    super(source);
  }
}
