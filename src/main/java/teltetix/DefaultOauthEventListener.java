/*
 * Every OauthEventListener callback is a no-op here. A subclass overrides just the events it must
 * react to and inherits empty handling for the rest.
 */
package teltetix;

public class DefaultOauthEventListener 
implements OauthEventListener	{

	public void SSLServerAuthentication(OauthSSLServerAuthenticationEvent e){}

	public void SSLStatus(OauthSSLStatusEvent e){}

	public void connected(OauthConnectedEvent e){}

	public void connectionStatus(OauthConnectionStatusEvent e){}

	public void disconnected(OauthDisconnectedEvent e){}

	public void endTransfer(OauthEndTransferEvent e){}

	/**
	 * The empty body discards error events, so failures stay unseen unless a subclass overrides
	 * it.
	 */
	public void error(OauthErrorEvent e){}

	public void header(OauthHeaderEvent e){}

	public void launchBrowser(OauthLaunchBrowserEvent e){}

	public void log(OauthLogEvent e){}

	public void redirect(OauthRedirectEvent e){}

	public void returnURL(OauthReturnURLEvent e){}

	public void setCookie(OauthSetCookieEvent e){}

	public void startTransfer(OauthStartTransferEvent e){}

	public void status(OauthStatusEvent e){}

	public void transfer(OauthTransferEvent e){}

}
