/*
 * Callbacks that Ipdaemon invokes, one per event type. An exception from any handler except error
 * is reported through error and stored on the engine. Accept and certificate fields the handlers
 * change are written back.
 */
package teltetix;

public interface IpdaemonEventListener extends java.util.EventListener
{
  public void connected(IpdaemonConnectedEvent e);
  public void connectionRequest(IpdaemonConnectionRequestEvent e);
  public void dataIn(IpdaemonDataInEvent e);
  public void disconnected(IpdaemonDisconnectedEvent e);
  public void error(IpdaemonErrorEvent e);
  public void readyToSend(IpdaemonReadyToSendEvent e);
  public void SSLClientAuthentication(IpdaemonSSLClientAuthenticationEvent e);
  public void SSLConnectionRequest(IpdaemonSSLConnectionRequestEvent e);
  public void SSLStatus(IpdaemonSSLStatusEvent e);
}
