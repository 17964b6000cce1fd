/*
 * Every SyslogEventListener callback is empty. Subclasses override just the callbacks they need,
 * and other events are ignored.
 */
package teltetix;

public class DefaultSyslogEventListener 
implements SyslogEventListener	{

	public void SSLClientAuthentication(SyslogSSLClientAuthenticationEvent e){}

	public void SSLServerAuthentication(SyslogSSLServerAuthenticationEvent e){}

	public void SSLStatus(SyslogSSLStatusEvent e){}

	public void connected(SyslogConnectedEvent e){}

	public void connectionStatus(SyslogConnectionStatusEvent e){}

	public void disconnected(SyslogDisconnectedEvent e){}

	/**
	 * The default drops errors; override this method to observe them.
	 */
	public void error(SyslogErrorEvent e){}

	public void packetIn(SyslogPacketInEvent e){}

}
