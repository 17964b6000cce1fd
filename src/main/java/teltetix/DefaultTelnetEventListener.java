/*
 * Empty bodies for all TelnetEventListener callbacks. A subclass overrides the events it handles,
 * and every other event is silently ignored.
 */
package teltetix;

public class DefaultTelnetEventListener 
implements TelnetEventListener	{

	public void SSLServerAuthentication(TelnetSSLServerAuthenticationEvent e){}

	public void SSLStatus(TelnetSSLStatusEvent e){}

	public void command(TelnetCommandEvent e){}

	public void connected(TelnetConnectedEvent e){}

	public void connectionStatus(TelnetConnectionStatusEvent e){}

	public void dataIn(TelnetDataInEvent e){}

	public void disconnected(TelnetDisconnectedEvent e){}

	public void doDo(TelnetDoDoEvent e){}

	public void dont(TelnetDontEvent e){}

	/**
	 * Error events go unnoticed here unless a subclass overrides this method.
	 */
	public void error(TelnetErrorEvent e){}

	public void readyToSend(TelnetReadyToSendEvent e){}

	public void subOption(TelnetSubOptionEvent e){}

	public void will(TelnetWillEvent e){}

	public void wont(TelnetWontEvent e){}

}
