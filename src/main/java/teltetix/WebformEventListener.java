/*
 * Declares the fourteen callbacks a Webform listener implements; Webform keeps one implementation,
 * and error also receives failures thrown by the other callbacks.
 */
package teltetix;

import java.util.EventListener;

public abstract interface WebformEventListener extends EventListener {

	public abstract void connected(WebformConnectedEvent e);

	public abstract void connectionStatus(WebformConnectionStatusEvent e);

	public abstract void disconnected(WebformDisconnectedEvent e);

	public abstract void endTransfer(WebformEndTransferEvent e);

	public abstract void error(WebformErrorEvent e);

	public abstract void header(WebformHeaderEvent e);

	public abstract void log(WebformLogEvent e);

	/**
	 * Changes the handler makes to e.accept are copied back by Webform.
	 */
	public abstract void redirect(WebformRedirectEvent e);

	public abstract void setCookie(WebformSetCookieEvent e);

	public abstract void SSLServerAuthentication(WebformSSLServerAuthenticationEvent e);

	public abstract void SSLStatus(WebformSSLStatusEvent e);

	public abstract void startTransfer(WebformStartTransferEvent e);

	public abstract void status(WebformStatusEvent e);

	public abstract void transfer(WebformTransferEvent e);

}
