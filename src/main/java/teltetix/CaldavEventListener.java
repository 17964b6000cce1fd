/*
 * Declares sixteen callbacks, each taking its own EventObject subclass from this package. An
 * implementor must supply every method. The redirect and SSLServerAuthentication events carry a
 * public, writable accept field that a handler can set.
 */
package teltetix;

import java.util.EventListener;

public interface CaldavEventListener extends EventListener {

  public void connected(CaldavConnectedEvent e);
  public void disconnected(CaldavDisconnectedEvent e);
  public void eventDetails(CaldavEventDetailsEvent e);
  public void freeBusy(CaldavFreeBusyEvent e);
  public void header(CaldavHeaderEvent e);
  public void connectionStatus(CaldavConnectionStatusEvent e);
  public void error(CaldavErrorEvent e);
  public void log(CaldavLogEvent e);
  public void redirect(CaldavRedirectEvent e);
  public void transfer(CaldavTransferEvent e);
  public void SSLServerAuthentication(CaldavSSLServerAuthenticationEvent e);
  public void SSLStatus(CaldavSSLStatusEvent e);
  public void startTransfer(CaldavStartTransferEvent e);
  public void endTransfer(CaldavEndTransferEvent e);
  public void status(CaldavStatusEvent e);
  public void setCookie(CaldavSetCookieEvent e);

}
