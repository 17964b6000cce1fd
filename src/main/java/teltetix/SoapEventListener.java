package teltetix;

import java.util.EventListener;

/**
 * Listener for all SOAP events; every method has to be implemented.
 */
public interface SoapEventListener extends EventListener {

  /*
   * SoapConnectedEvent handler.
   * Fired after a connection completes, whether successfully or not.
   * The StatusCode and Description provide information about whether or not the connection was successful.
   */
  public void connected(SoapConnectedEvent e);

  /*
   * SoapConnectionStatusEvent handler.
   * Fired when the connection status changes.
   * ConnectionEvent indicates the type of event, StatusCode a numerical code associated with it
   * and Description additional information about it.
   */
  public void connectionStatus(SoapConnectionStatusEvent e);

  /*
   * SoapDisconnectedEvent handler.
   * Fired when a connection to the host is closed.
   */
  public void disconnected(SoapDisconnectedEvent e);

  /*
   * SoapEndTransferEvent handler.
   * Fired at the end of a document transfer.
   */
  public void endTransfer(SoapEndTransferEvent e);

  /*
   * SoapErrorEvent handler.
   * Fired in case of exceptional conditions during a session.
   */
  public void error(SoapErrorEvent e);

  /*
   * SoapHeaderEvent handler.
   * Fired for each header line received from the server.
   */
  public void header(SoapHeaderEvent e);

  /*
   * SoapLogEvent handler.
   * Fired to indicate additional details on the component's operation. The LogLevel parameter
   * indicates the level of detail being logged, and LogType indicates the source of each log message.
   */
  public void log(SoapLogEvent e);

  /*
   * SoapRedirectEvent handler.
   * Fired when the requested document is redirected to a new location.
   * Set Accept to false to prevent redirection.
   */
  public void redirect(SoapRedirectEvent e);

  /*
   * SoapSSLServerAuthenticationEvent handler.
   * Shows the details of the server certificate and allows the programmer to accept or reject it
   * through the Accept parameter.
   */
  public void SSLServerAuthentication(SoapSSLServerAuthenticationEvent e);

  /*
   * SoapSSLStatusEvent handler.
   * Fired to show the progress of the secure connection.
   */
  public void SSLStatus(SoapSSLStatusEvent e);

  /*
   * SoapSetCookieEvent handler.
   * Fired when a cookie is returned by the server, broken down into its various properties.
   */
  public void setCookie(SoapSetCookieEvent e);

  /*
   * SoapStartTransferEvent handler.
   * Fired at the beginning of a document transfer.
   */
  public void startTransfer(SoapStartTransferEvent e);

  /*
   * SoapStatusEvent handler.
   * Fired every time a status line is received from the server.
   */
  public void status(SoapStatusEvent e);

  /*
   * SoapTransferEvent handler.
   * Fired to indicate the progress of a transfer.
   */
  public void transfer(SoapTransferEvent e);
}
