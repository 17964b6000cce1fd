/*
 * Receives the events a Pop object fires, one method per engine callback, each taking an event
 * whose public fields carry that callback's data.
 */
package teltetix;

import java.util.EventListener;

public interface PopEventListener extends EventListener {

  public void connectionStatus(PopConnectionStatusEvent e);

  public void endTransfer(PopEndTransferEvent e);

  public void error(PopErrorEvent e);

  public void header(PopHeaderEvent e);

  public void messageList(PopMessageListEvent e);

  public void PITrail(PopPITrailEvent e);

  public void SSLServerAuthentication(PopSSLServerAuthenticationEvent e);

  public void SSLStatus(PopSSLStatusEvent e);

  public void startTransfer(PopStartTransferEvent e);

  public void transfer(PopTransferEvent e);

  }
