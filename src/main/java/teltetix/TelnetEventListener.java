/*
 * Declares the callbacks Telnet invokes, one per event type, each receiving the event object its
 * matching fire method builds.
 */
package teltetix;

import java.util.EventListener;

public interface TelnetEventListener extends EventListener {
  /**
   * e.accept may be changed here; Telnet copies it back to the caller's array even if this method
   * throws.
   */
  public void SSLServerAuthentication(TelnetSSLServerAuthenticationEvent e);
  public void SSLStatus(TelnetSSLStatusEvent e);
  public void command(TelnetCommandEvent e);
  public void connected(TelnetConnectedEvent e);
  public void connectionStatus(TelnetConnectionStatusEvent e);
  public void dataIn(TelnetDataInEvent e);
  public void disconnected(TelnetDisconnectedEvent e);
  public void doDo(TelnetDoDoEvent e);
  public void dont(TelnetDontEvent e);
  public void error(TelnetErrorEvent e);
  public void readyToSend(TelnetReadyToSendEvent e);
  public void subOption(TelnetSubOptionEvent e);
  public void will(TelnetWillEvent e);
  public void wont(TelnetWontEvent e);
}
