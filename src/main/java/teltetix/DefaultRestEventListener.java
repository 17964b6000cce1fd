/*
 * Every RestEventListener callback has an empty body. A subclass overrides the callbacks it
 * handles; each event it leaves alone lands in one of these no-ops.
 */
package teltetix;

/**
 * Concrete and non-final, so it can serve directly as a listener that ignores everything or be
 * extended.
 */
public class DefaultRestEventListener 
implements RestEventListener	{

	public void PI(RestPIEvent e){}

	public void SSLServerAuthentication(RestSSLServerAuthenticationEvent e){}

	public void SSLStatus(RestSSLStatusEvent e){}

	public void characters(RestCharactersEvent e){}

	public void comment(RestCommentEvent e){}

	public void connected(RestConnectedEvent e){}

	public void connectionStatus(RestConnectionStatusEvent e){}

	public void disconnected(RestDisconnectedEvent e){}

	public void endElement(RestEndElementEvent e){}

	public void endPrefixMapping(RestEndPrefixMappingEvent e){}

	public void endTransfer(RestEndTransferEvent e){}

	/**
	 * The empty body means error events are lost unless a subclass overrides this method.
	 */
	public void error(RestErrorEvent e){}

	public void evalEntity(RestEvalEntityEvent e){}

	public void header(RestHeaderEvent e){}

	public void ignorableWhitespace(RestIgnorableWhitespaceEvent e){}

	public void log(RestLogEvent e){}

	public void meta(RestMetaEvent e){}

	public void redirect(RestRedirectEvent e){}

	public void setCookie(RestSetCookieEvent e){}

	public void specialSection(RestSpecialSectionEvent e){}

	public void startElement(RestStartElementEvent e){}

	public void startPrefixMapping(RestStartPrefixMappingEvent e){}

	public void startTransfer(RestStartTransferEvent e){}

	public void status(RestStatusEvent e){}

	public void transfer(RestTransferEvent e){}

}
