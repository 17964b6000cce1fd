/*
 * Implements every HttpEventListener callback with an empty body, so a subclass overrides only the
 * events it needs and the rest are ignored.
 */
package teltetix;

public class DefaultHttpEventListener implements HttpEventListener{

  @Override
  public void connected(HttpConnectedEvent e){
  }

  @Override
  public void disconnected(HttpDisconnectedEvent e){
  }

  /**
   * Errors are discarded unless a subclass overrides this.
   */
  @Override
  public void error(HttpErrorEvent e){
  }

  @Override
  public void startTransfer(HttpStartTransferEvent e){
  }

  @Override
  public void endTransfer(HttpEndTransferEvent e){
  }

  @Override
  public void transfer(HttpTransferEvent e){
  }

  @Override
  public void header(HttpHeaderEvent e){
  }

  @Override
  public void log(HttpLogEvent e){
  }

  @Override
  public void redirect(HttpRedirectEvent e){
  }

  @Override
  public void setCookie(HttpSetCookieEvent e){
  }

  /**
   * The event object is left as it arrived.
   */
  @Override
  public void SSLServerAuthentication(HttpSSLServerAuthenticationEvent e){
  }

  @Override
  public void SSLStatus(HttpSSLStatusEvent e){
  }

  @Override
  public void status(HttpStatusEvent e){
  }

  @Override
  public void connectionStatus(HttpConnectionStatusEvent e){
  }
 
}
