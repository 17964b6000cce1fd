/*
 * Every LdapEventListener callback here does nothing. A subclass overrides the methods for the
 * events it wants and inherits silent handling for the rest.
 */
package teltetix;

/**
 * The class is concrete and non-final, so it can be registered directly as a listener that ignores
 * all events, or extended.
 */
public class DefaultLdapEventListener 
implements LdapEventListener	{

	public void PITrail(LdapPITrailEvent e){}

	public void SSLServerAuthentication(LdapSSLServerAuthenticationEvent e){}

	public void SSLStatus(LdapSSLStatusEvent e){}

	public void computerList(LdapComputerListEvent e){}

	public void connected(LdapConnectedEvent e){}

	public void connectionStatus(LdapConnectionStatusEvent e){}

	public void disconnected(LdapDisconnectedEvent e){}

	/**
	 * Errors reach this empty body and go nowhere unless a subclass overrides it.
	 */
	public void error(LdapErrorEvent e){}

	public void extendedResponse(LdapExtendedResponseEvent e){}

	public void groupList(LdapGroupListEvent e){}

	public void result(LdapResultEvent e){}

	public void searchComplete(LdapSearchCompleteEvent e){}

	public void searchPage(LdapSearchPageEvent e){}

	public void searchResult(LdapSearchResultEvent e){}

	public void searchResultReference(LdapSearchResultReferenceEvent e){}

	public void userList(LdapUserListEvent e){}

}
