/*
 * Implements every WebformEventListener callback as a no-op. A subclass overrides the events it
 * handles and inherits empty handling for the rest.
 */
package teltetix;

public class DefaultWebformEventListener 
implements WebformEventListener	{

	public void SSLServerAuthentication(WebformSSLServerAuthenticationEvent e){}

	public void SSLStatus(WebformSSLStatusEvent e){}

	public void connected(WebformConnectedEvent e){}

	public void connectionStatus(WebformConnectionStatusEvent e){}

	public void disconnected(WebformDisconnectedEvent e){}

	public void endTransfer(WebformEndTransferEvent e){}

	/**
	 * The empty body discards error events unless a subclass overrides it.
	 */
	public void error(WebformErrorEvent e){}

	public void header(WebformHeaderEvent e){}

	public void log(WebformLogEvent e){}

	public void redirect(WebformRedirectEvent e){}

	public void setCookie(WebformSetCookieEvent e){}

	public void startTransfer(WebformStartTransferEvent e){}

	public void status(WebformStatusEvent e){}

	public void transfer(WebformTransferEvent e){}

}
