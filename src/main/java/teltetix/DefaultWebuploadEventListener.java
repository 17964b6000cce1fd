/*
 * Every WebuploadEventListener callback is a no-op here. A subclass overrides the events it needs,
 * and all others fall through to these empty bodies.
 */
package teltetix;

/**
 * Concrete and non-final, so it can be registered directly to ignore everything, or extended.
 */
public class DefaultWebuploadEventListener 
implements WebuploadEventListener	{

	public void SSLServerAuthentication(WebuploadSSLServerAuthenticationEvent e){}

	public void SSLStatus(WebuploadSSLStatusEvent e){}

	public void connected(WebuploadConnectedEvent e){}

	public void connectionStatus(WebuploadConnectionStatusEvent e){}

	public void disconnected(WebuploadDisconnectedEvent e){}

	public void endTransfer(WebuploadEndTransferEvent e){}

	/**
	 * Error events are lost in this empty body unless a subclass overrides it.
	 */
	public void error(WebuploadErrorEvent e){}

	public void header(WebuploadHeaderEvent e){}

	public void log(WebuploadLogEvent e){}

	public void redirect(WebuploadRedirectEvent e){}

	public void setCookie(WebuploadSetCookieEvent e){}

	public void startTransfer(WebuploadStartTransferEvent e){}

	public void status(WebuploadStatusEvent e){}

	public void transfer(WebuploadTransferEvent e){}

	public void uploadProgress(WebuploadUploadProgressEvent e){}

}
