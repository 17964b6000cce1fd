package teltetix;

import java.util.EventListener;

/**
 * Snpp holds one implementation at a time; a handler that throws is reported through error().
 */
public interface SnppEventListener extends EventListener {

  /*
   * SnppConnectionStatusEvent handler.
   * Fired when the connection status changes.
   */
  public void connectionStatus(SnppConnectionStatusEvent e);

  /*
   * SnppErrorEvent handler.
   * Fired in case of exceptional conditions.
   */
  public void error(SnppErrorEvent e);

  /*
   * SnppPITrailEvent handler.
   * Shows the commands that are sent to the server and the server's
   * response to each command. The direction parameter indicates the direction of the message.
   */
  public void PITrail(SnppPITrailEvent e);

  /*
   * SnppSSLServerAuthenticationEvent handler.
   * Shows the details of the server certificate and allows the programmer to accept or reject it
   * through the Accept parameter.
   */
  public void SSLServerAuthentication(SnppSSLServerAuthenticationEvent e);

  /*
   * SnppSSLStatusEvent handler.
   * Fired to show the progress of the SSL handshake.
   */
  public void SSLStatus(SnppSSLStatusEvent e);
}
