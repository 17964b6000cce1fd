/*
 * Implements every IpdaemonEventListener callback with an empty body, so a subclass overrides only
 * the connection and data events it needs.
 */
package teltetix;

public class DefaultIpdaemonEventListener implements IpdaemonEventListener{

  @Override
  public void connected(IpdaemonConnectedEvent e){
  }

  /**
   * The request event is left untouched.
   */
  @Override
  public void connectionRequest(IpdaemonConnectionRequestEvent e){
  }

  @Override
  public void dataIn(IpdaemonDataInEvent e){
  }

  @Override
  public void disconnected(IpdaemonDisconnectedEvent e){
  }

  @Override
  public void error(IpdaemonErrorEvent e){
  }

  @Override
  public void readyToSend(IpdaemonReadyToSendEvent e){
  }

  @Override
  public void SSLClientAuthentication(IpdaemonSSLClientAuthenticationEvent e){
  }

  @Override
  public void SSLConnectionRequest(IpdaemonSSLConnectionRequestEvent e){
  }

  @Override
  public void SSLStatus(IpdaemonSSLStatusEvent e){
  }

 
}
