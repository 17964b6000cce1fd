/*
 * Implements all SoapEventListener callbacks as no-ops. A subclass overrides the events it needs
 * and inherits empty handling for the others.
 */
package teltetix;

public class DefaultSoapEventListener 
implements SoapEventListener	{

	public void SSLServerAuthentication(SoapSSLServerAuthenticationEvent e){}

	public void SSLStatus(SoapSSLStatusEvent e){}

	public void connected(SoapConnectedEvent e){}

	public void connectionStatus(SoapConnectionStatusEvent e){}

	public void disconnected(SoapDisconnectedEvent e){}

	public void endTransfer(SoapEndTransferEvent e){}

	/**
	 * Error events are discarded by this empty body unless a subclass overrides it.
	 */
	public void error(SoapErrorEvent e){}

	public void header(SoapHeaderEvent e){}

	public void log(SoapLogEvent e){}

	public void redirect(SoapRedirectEvent e){}

	public void setCookie(SoapSetCookieEvent e){}

	public void startTransfer(SoapStartTransferEvent e){}

	public void status(SoapStatusEvent e){}

	public void transfer(SoapTransferEvent e){}

}
