/*
 * Callback contract with one method per Http event type, each receiving the matching event object
 * whose public fields carry the data. An implementer must define every method, even ones it
 * ignores. The event constructors are package-private, so only code in this package creates the
 * events. The redirect and SSLServerAuthentication events expose an accept field that a handler
 * can set.
 */
package teltetix;

/**
 * The interface that must be implemented for receiving events from Http.
 **/
public interface HttpEventListener extends java.util.EventListener {

  public void connected(HttpConnectedEvent e);

  public void connectionStatus(HttpConnectionStatusEvent e);

  public void disconnected(HttpDisconnectedEvent e);

  public void endTransfer(HttpEndTransferEvent e);

  public void error(HttpErrorEvent e);

  public void header(HttpHeaderEvent e);

  public void log(HttpLogEvent e);

  public void redirect(HttpRedirectEvent e);

  public void SSLServerAuthentication(HttpSSLServerAuthenticationEvent e);

  public void SSLStatus(HttpSSLStatusEvent e);

  public void setCookie(HttpSetCookieEvent e);

  public void startTransfer(HttpStartTransferEvent e);

  public void status(HttpStatusEvent e);

  public void transfer(HttpTransferEvent e);

}
