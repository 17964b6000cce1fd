package teltetix;

import java.util.EventObject;

/**
 * Fired during SSL client authentication.
 *
 */
public class SyslogSSLClientAuthenticationEvent extends EventObject {


  /**
   * The remote host name or IP address.
   * 
   */
  public String remoteAddress = null;

  /**
   * The port for the connection.
   * 
   */
  public int remotePort = 0;

  /**
   * The encoded certificate.
   * 
   */
  public byte[] certEncoded = null;

  /**
   * The subject of the certificate.
   * 
   */
  public String certSubject = null;

  /**
   * The issuer of the certificate.
   * 
   */
  public String certIssuer = null;

  /**
   * The certificate's status.
   * 
   */
  public String status = null;

  /**
   * Input/Output: Set this parameter to True to accept the connection, False otherwise.
   * 
   */
  public boolean accept = false;


  /**
   *
   * Creates a new SyslogSSLClientAuthenticationEvent event.
   *
   * @param source Source of the event.
   */
  SyslogSSLClientAuthenticationEvent(Object source) {
      // On entry accept holds the engine's decision; the value left here after the handler runs is
      // what the component passes back.
      super(source);
  }


}
