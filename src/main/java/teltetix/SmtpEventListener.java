package teltetix;

import java.util.EventListener;

/**
 * Listener for all SMTP events; an implementation has to supply every method, even ones it
 * ignores.
 */
public interface SmtpEventListener extends EventListener {

  /*
   * SmtpConnectionStatusEvent handler.
   * Fired when the connection status changes.
   */
  public void connectionStatus(SmtpConnectionStatusEvent e);

  /*
   * SmtpEndTransferEvent handler.
   * Fired when a transfer ends.
   */
  public void endTransfer(SmtpEndTransferEvent e);

  /*
   * SmtpErrorEvent handler.
   * Fired in case of exceptional conditions during a session.
   */
  public void error(SmtpErrorEvent e);

  /*
   * SmtpExpandEvent handler.
   * <i>Address</i> holds the returned address.
   */
  public void expand(SmtpExpandEvent e);

  /*
   * SmtpPITrailEvent handler.
   * Carries the commands sent to the server and the server's replies.
   */
  public void PITrail(SmtpPITrailEvent e);

  /*
   * SmtpSSLServerAuthenticationEvent handler.
   * Shows the details of the server certificate and allows the programmer to accept or reject it
   * through the Accept parameter.
   */
  public void SSLServerAuthentication(SmtpSSLServerAuthenticationEvent e);

  /*
   * SmtpSSLStatusEvent handler.
   * Fired to show the progress of the SSL handshake.
   */
  public void SSLStatus(SmtpSSLStatusEvent e);

  /*
   * SmtpStartTransferEvent handler.
   * Fired when a transfer starts.
   */
  public void startTransfer(SmtpStartTransferEvent e);

  /*
   * SmtpTransferEvent handler.
   * Fired to indicate the progress of a transfer.
   */
  public void transfer(SmtpTransferEvent e);
}
