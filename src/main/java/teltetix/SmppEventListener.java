/*
 * Callback interface for every event an Smpp instance raises. A single implementation is
 * registered through addSmppEventListener, and each method is called by the matching fire method
 * with a freshly filled event. A Throwable from any method except error is reported back through
 * error.
 */
package teltetix;

import java.util.EventListener;

public interface SmppEventListener extends EventListener {

  public abstract void connected(SmppConnectedEvent e);
  
  public abstract void connectionStatus(SmppConnectionStatusEvent e);
  
  public abstract void disconnected(SmppDisconnectedEvent e);
  
  public abstract void error(SmppErrorEvent e);
  
  public abstract void messageIn(SmppMessageInEvent e);
  
  public abstract void messageStatus(SmppMessageStatusEvent e);
  
  public abstract void PITrail(SmppPITrailEvent e);
  
  public abstract void readyToSend(SmppReadyToSendEvent e);
  
  public abstract void SSLServerAuthentication(SmppSSLServerAuthenticationEvent e);
  
  public abstract void SSLStatus(SmppSSLStatusEvent e);

}
