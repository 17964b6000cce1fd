/*
 * Supplies empty bodies for all NntpEventListener callbacks. Subclasses override the events they
 * handle, and the others are silently ignored.
 */
package teltetix;

public class DefaultNntpEventListener 
implements NntpEventListener	{

	public void PITrail(NntpPITrailEvent e){}

	public void SSLServerAuthentication(NntpSSLServerAuthenticationEvent e){}

	public void SSLStatus(NntpSSLStatusEvent e){}

	public void connectionStatus(NntpConnectionStatusEvent e){}

	public void endTransfer(NntpEndTransferEvent e){}

	/**
	 * Without an override, errors passed here are dropped with no trace.
	 */
	public void error(NntpErrorEvent e){}

	public void groupList(NntpGroupListEvent e){}

	public void groupOverview(NntpGroupOverviewEvent e){}

	public void groupSearch(NntpGroupSearchEvent e){}

	public void header(NntpHeaderEvent e){}

	public void startTransfer(NntpStartTransferEvent e){}

	public void transfer(NntpTransferEvent e){}

}
