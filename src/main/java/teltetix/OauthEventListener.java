package teltetix;

/**
 * The interface that must be implemented for receiving events from Oauth.
 **/
public interface OauthEventListener extends java.util.EventListener {

  public void SSLServerAuthentication(OauthSSLServerAuthenticationEvent e);

  public void SSLStatus(OauthSSLStatusEvent e);

  public void connected(OauthConnectedEvent e);

  public void connectionStatus(OauthConnectionStatusEvent e);

  public void disconnected(OauthDisconnectedEvent e);

  public void endTransfer(OauthEndTransferEvent e);

  public void error(OauthErrorEvent e);

  public void header(OauthHeaderEvent e);

  public void launchBrowser(OauthLaunchBrowserEvent e);

  public void log(OauthLogEvent e);

  public void redirect(OauthRedirectEvent e);

  public void returnURL(OauthReturnURLEvent e);

  public void setCookie(OauthSetCookieEvent e);

  public void startTransfer(OauthStartTransferEvent e);

  public void status(OauthStatusEvent e);

  public void transfer(OauthTransferEvent e);

}
