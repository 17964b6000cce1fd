/*
 * Gives every RssEventListener callback an empty body. A subclass overrides the events it wants,
 * and the others are received and ignored.
 */
package teltetix;

public class DefaultRssEventListener 
implements RssEventListener	{

	public void OPMLHeader(RssOPMLHeaderEvent e){}

	public void OPMLOutline(RssOPMLOutlineEvent e){}

	public void SSLServerAuthentication(RssSSLServerAuthenticationEvent e){}

	public void SSLStatus(RssSSLStatusEvent e){}

	public void connected(RssConnectedEvent e){}

	public void connectionStatus(RssConnectionStatusEvent e){}

	public void disconnected(RssDisconnectedEvent e){}

	public void endTransfer(RssEndTransferEvent e){}

	/**
	 * Error events end here without effect unless a subclass overrides this method.
	 */
	public void error(RssErrorEvent e){}

	public void header(RssHeaderEvent e){}

	public void log(RssLogEvent e){}

	public void redirect(RssRedirectEvent e){}

	public void setCookie(RssSetCookieEvent e){}

	public void startTransfer(RssStartTransferEvent e){}

	public void status(RssStatusEvent e){}

	public void transfer(RssTransferEvent e){}

}
