/*
 * Each RcpEventListener callback is empty, so a subclass overrides only the events it handles and
 * ignores the rest.
 */
package teltetix;

public class DefaultRcpEventListener 
implements RcpEventListener	{

	public void connected(RcpConnectedEvent e){}

	public void connectionStatus(RcpConnectionStatusEvent e){}

	public void disconnected(RcpDisconnectedEvent e){}

	public void error(RcpErrorEvent e){}

	public void progress(RcpProgressEvent e){}

}
