/*
 * Gives every CaldavEventListener callback an empty body, letting a subclass override just the
 * calendar, transfer or connection events it needs while the rest are ignored.
 */
package teltetix;

public class DefaultCaldavEventListener implements CaldavEventListener{

  @Override
  public void connected(CaldavConnectedEvent e){
  }

  @Override
  public void disconnected(CaldavDisconnectedEvent e){
  }

  /**
   * Errors are dropped unless a subclass overrides this.
   */
  @Override
  public void error(CaldavErrorEvent e){
  }

  /**
   * Event details are ignored by default; a subclass must override this to receive them.
   */
  @Override
  public void eventDetails(CaldavEventDetailsEvent e){
  }

  @Override
  public void freeBusy(CaldavFreeBusyEvent e){
  }

  @Override
  public void log(CaldavLogEvent e){
  }

  @Override
  public void startTransfer(CaldavStartTransferEvent e){
  }

  @Override
  public void endTransfer(CaldavEndTransferEvent e){
  }

  @Override
  public void transfer(CaldavTransferEvent e){
  }

  @Override
  public void header(CaldavHeaderEvent e){
  }

  @Override
  public void redirect(CaldavRedirectEvent e){
  }

  @Override
  public void setCookie(CaldavSetCookieEvent e){
  }

  @Override
  public void SSLServerAuthentication(CaldavSSLServerAuthenticationEvent e){
  }

  @Override
  public void SSLStatus(CaldavSSLStatusEvent e){
  }

  @Override
  public void status(CaldavStatusEvent e){
  }

  @Override
  public void connectionStatus(CaldavConnectionStatusEvent e){
  }
 
}
