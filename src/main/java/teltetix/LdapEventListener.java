/*
 * Callback interface with one method per event class in this package, each taking that event type.
 * A class that implements it must define every callback, even for events it ignores. It extends
 * the EventListener marker interface.
 */
package teltetix;

import java.util.EventListener;

public interface LdapEventListener extends EventListener {

	public void PITrail(LdapPITrailEvent e);

	/**
	 * Its event has a public accept flag that starts false and that the handler can set.
	 */
	public void SSLServerAuthentication(LdapSSLServerAuthenticationEvent e);

	public void SSLStatus(LdapSSLStatusEvent e);

  public void computerList(LdapComputerListEvent e);

  public void connected(LdapConnectedEvent e);

  public void connectionStatus(LdapConnectionStatusEvent e);

  public void disconnected(LdapDisconnectedEvent e);

  public void error(LdapErrorEvent e);

  public void extendedResponse(LdapExtendedResponseEvent e);

  public void groupList(LdapGroupListEvent e);

  public void result(LdapResultEvent e);

  public void searchComplete(LdapSearchCompleteEvent e);

  public void searchPage(LdapSearchPageEvent e);

  public void searchResult(LdapSearchResultEvent e);

  public void searchResultReference(LdapSearchResultReferenceEvent e);

  public void userList(LdapUserListEvent e);

}
