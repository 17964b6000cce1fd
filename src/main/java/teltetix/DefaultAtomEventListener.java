/*
 * Implements every AtomEventListener callback with an empty body, so a subclass can override only
 * the events it cares about and have the others ignored.
 */
package teltetix;

public class DefaultAtomEventListener implements AtomEventListener{

  @Override
  public void connected(AtomConnectedEvent e){
  }

  @Override
  public void disconnected(AtomDisconnectedEvent e){
  }

  /**
   * Errors are discarded unless a subclass overrides this.
   */
  @Override
  public void error(AtomErrorEvent e){
  }

  @Override
  public void startTransfer(AtomStartTransferEvent e){
  }

  @Override
  public void endTransfer(AtomEndTransferEvent e){
  }

  @Override
  public void transfer(AtomTransferEvent e){
  }

  @Override
  public void header(AtomHeaderEvent e){
  }

  @Override
  public void log(AtomLogEvent e){
  }

  @Override
  public void redirect(AtomRedirectEvent e){
  }

  @Override
  public void setCookie(AtomSetCookieEvent e){
  }

  /**
   * The event object is left untouched.
   */
  @Override
  public void SSLServerAuthentication(AtomSSLServerAuthenticationEvent e){
  }

  @Override
  public void SSLStatus(AtomSSLStatusEvent e){
  }

  @Override
  public void status(AtomStatusEvent e){
  }

  @Override
  public void connectionStatus(AtomConnectionStatusEvent e){
  }
 
}
