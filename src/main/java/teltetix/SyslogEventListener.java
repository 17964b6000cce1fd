package teltetix;

import java.util.EventListener;

/**
 * A listener for the Syslog events.
 */
public interface SyslogEventListener extends EventListener  {

  /**
   * Fired immediately after a connection completes (or fails).
   *
   * In case of failure, the StatusCode and Description parameters
   * contain information about the reason for failure.
   *
   *
   * @param e An SyslogConnectedEvent object with information about the event. 
   */
  public void connected(SyslogConnectedEvent e);

  /**
   * Fires when the connection status changes.
   *
   *
   * @param e An SyslogConnectionStatusEvent object with information about the event. 
   */
  public void connectionStatus(SyslogConnectionStatusEvent e);

  /**
   * Fires when a connection terminates.
   *
   *
   * @param e An SyslogDisconnectedEvent object with information about the event. 
   */
  public void disconnected(SyslogDisconnectedEvent e);

  /**
   * Fires when an error occurs, including errors thrown by other event handlers.
   *
   *
   * @param e An SyslogErrorEvent object with information about the event. 
   */
  public void error(SyslogErrorEvent e);

  /**
   * Fires when a syslog message arrives.
   *
   *
   * @param e An SyslogPacketInEvent object with information about the event. 
   */
  public void packetIn(SyslogPacketInEvent e);

  /**
   * Fired during SSL client authentication.
   *
   * The handler may set the <i>Accept</i> field to decide whether the
   * certificate is accepted.
   *
   *
   * @param e An SyslogSSLClientAuthenticationEvent object with information about the event. 
   */
  public void SSLClientAuthentication(SyslogSSLClientAuthenticationEvent e);

  /**
   * Fired after the server presents its certificate.
   *
   * <i>CertEncoded</i> is the encoded certificate.
   * <i>CertSubject</i> is the subject of the certificate, while
   * <i>CertIssuer</i> is the issuer of the certificate.
   * <i>Status</i> is a string describing the validity of the certificate.
   * <p>
   * <i>Accept</i> indicates whether the connection is accepted; the handler
   * may change it.
   *
   *
   * @param e An SyslogSSLServerAuthenticationEvent object with information about the event. 
   */
  public void SSLServerAuthentication(SyslogSSLServerAuthenticationEvent e);

  /**
   * Shows the progress of the secure connection.
   *
   *
   * @param e An SyslogSSLStatusEvent object with information about the event. 
   */
  public void SSLStatus(SyslogSSLStatusEvent e);

}
