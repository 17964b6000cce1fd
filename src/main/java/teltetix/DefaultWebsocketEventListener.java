/*
 * Gives all WebsocketEventListener callbacks empty bodies, so a subclass overrides only the events
 * it cares about and others are ignored.
 */
package teltetix;

public class DefaultWebsocketEventListener 
implements WebsocketEventListener	{

	public void SSLServerAuthentication(WebsocketSSLServerAuthenticationEvent e){}

	public void SSLStatus(WebsocketSSLStatusEvent e){}

	public void connected(WebsocketConnectedEvent e){}

	public void connectionStatus(WebsocketConnectionStatusEvent e){}

	public void dataIn(WebsocketDataInEvent e){}

	public void disconnected(WebsocketDisconnectedEvent e){}

	/**
	 * Errors are dropped by default; override this method to observe them.
	 */
	public void error(WebsocketErrorEvent e){}

	public void header(WebsocketHeaderEvent e){}

	public void log(WebsocketLogEvent e){}

	public void readyToSend(WebsocketReadyToSendEvent e){}

	public void redirect(WebsocketRedirectEvent e){}

	public void setCookie(WebsocketSetCookieEvent e){}

}
