/*
 * Empty implementations of the SmppEventListener callbacks. A subclass picks which ones to
 * override and leaves the rest as no-ops.
 */
package teltetix;

public class DefaultSmppEventListener 
implements SmppEventListener	{

	public void PITrail(SmppPITrailEvent e){}

	public void SSLServerAuthentication(SmppSSLServerAuthenticationEvent e){}

	public void SSLStatus(SmppSSLStatusEvent e){}

	public void connected(SmppConnectedEvent e){}

	public void connectionStatus(SmppConnectionStatusEvent e){}

	public void disconnected(SmppDisconnectedEvent e){}

	/**
	 * Errors are dropped by this empty body unless overridden.
	 */
	public void error(SmppErrorEvent e){}

	public void messageIn(SmppMessageInEvent e){}

	public void messageStatus(SmppMessageStatusEvent e){}

	public void readyToSend(SmppReadyToSendEvent e){}

}
