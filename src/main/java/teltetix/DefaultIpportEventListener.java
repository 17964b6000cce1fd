/*
 * Gives each IpportEventListener callback an empty body. A subclass overrides just the callbacks
 * it handles, and every other event reaching this listener is accepted and dropped.
 */
package teltetix;

public class DefaultIpportEventListener 
implements IpportEventListener	{

	public void SSLServerAuthentication(IpportSSLServerAuthenticationEvent e){}

	public void SSLStatus(IpportSSLStatusEvent e){}

	public void connected(IpportConnectedEvent e){}

	public void connectionStatus(IpportConnectionStatusEvent e){}

	public void dataIn(IpportDataInEvent e){}

	public void disconnected(IpportDisconnectedEvent e){}

	/**
	 * The body is empty, so error events are discarded unless a subclass overrides this method.
	 */
	public void error(IpportErrorEvent e){}

	public void readyToSend(IpportReadyToSendEvent e){}

}
