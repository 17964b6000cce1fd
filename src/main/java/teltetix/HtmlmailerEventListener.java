package teltetix;

import java.util.EventListener;

/**
 * Single-listener callback set; exceptions thrown by any method are routed to error().
 */
public interface HtmlmailerEventListener extends EventListener {

  /**
   * Fired for each command and response sent to or received from the mail server.
   */
  void PITrail(HtmlmailerPITrailEvent e);

  /**
   * Set e.accept to decide whether the server certificate is accepted; the value is returned to
   * the engine.
   */
  void SSLServerAuthentication(HtmlmailerSSLServerAuthenticationEvent e);

  /**
   * Shows the progress of the secure connection.
   */
  void SSLStatus(HtmlmailerSSLStatusEvent e);

  /**
   * Fired when the connection state changes.
   */
  void connectionStatus(HtmlmailerConnectionStatusEvent e);

  /**
   * Fired when the transfer of message data ends.
   */
  void endTransfer(HtmlmailerEndTransferEvent e);

  /**
   * Information about errors during the transfer.
   */
  void error(HtmlmailerErrorEvent e);

  /**
   * Fired when the transfer of message data begins.
   */
  void startTransfer(HtmlmailerStartTransferEvent e);

  /**
   * Fired repeatedly as message data is sent to the server.
   */
  void transfer(HtmlmailerTransferEvent e);

}
