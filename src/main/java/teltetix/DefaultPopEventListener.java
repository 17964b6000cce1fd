/*
 * Empty implementations of the PopEventListener callbacks, so a subclass overrides only the ones
 * it needs.
 */
package teltetix;

public class DefaultPopEventListener 
implements PopEventListener	{

	public void PITrail(PopPITrailEvent e){}

	public void SSLServerAuthentication(PopSSLServerAuthenticationEvent e){}

	public void SSLStatus(PopSSLStatusEvent e){}

	public void connectionStatus(PopConnectionStatusEvent e){}

	public void endTransfer(PopEndTransferEvent e){}

	/**
	 * This no-op drops error events unless overridden.
	 */
	public void error(PopErrorEvent e){}

	public void header(PopHeaderEvent e){}

	public void messageList(PopMessageListEvent e){}

	public void startTransfer(PopStartTransferEvent e){}

	public void transfer(PopTransferEvent e){}

}
