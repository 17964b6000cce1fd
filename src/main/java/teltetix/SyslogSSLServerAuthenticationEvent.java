package teltetix;

import java.util.EventObject;

/**
 * Fired after the server presents its certificate.
 *
 */
public class SyslogSSLServerAuthenticationEvent extends EventObject {


  /**
   * The remote end's address.
   * 
   */
  public String remoteAddress = null;

  /**
   * The remote end's port.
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
   * The status of the certificate.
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
   * Creates a new SyslogSSLServerAuthenticationEvent event.
   *
   * @param source Source of the event.
   */
  SyslogSSLServerAuthenticationEvent(Object source) {
      // On entry accept holds the engine's decision; the value left here after the handler runs is
      // what the component passes back.
      super(source);
  }


}
