package teltetix;

/**
 * Defines the callbacks for the Rest events: connection and disconnection; response status,
 * headers, cookies and redirects; transfer start, progress and end; SSL certificate checks and
 * status; logging; and parse events for elements, prefix mappings, characters, whitespace,
 * comments, PI, meta, entities and special sections. Each method takes its own Rest event object,
 * whose fields are all public.
 */
public interface RestEventListener extends java.util.EventListener {

  void PI(RestPIEvent e);

  void SSLServerAuthentication(RestSSLServerAuthenticationEvent e);

  void SSLStatus(RestSSLStatusEvent e);

  void characters(RestCharactersEvent e);

  void comment(RestCommentEvent e);

  void connected(RestConnectedEvent e);

  void connectionStatus(RestConnectionStatusEvent e);

  void disconnected(RestDisconnectedEvent e);

  void endElement(RestEndElementEvent e);

  void endPrefixMapping(RestEndPrefixMappingEvent e);

  void endTransfer(RestEndTransferEvent e);

  void error(RestErrorEvent e);

  void evalEntity(RestEvalEntityEvent e);

  void header(RestHeaderEvent e);

  void ignorableWhitespace(RestIgnorableWhitespaceEvent e);

  void log(RestLogEvent e);

  void meta(RestMetaEvent e);

  void redirect(RestRedirectEvent e);

  void setCookie(RestSetCookieEvent e);

  void specialSection(RestSpecialSectionEvent e);

  void startElement(RestStartElementEvent e);

  void startPrefixMapping(RestStartPrefixMappingEvent e);

  void startTransfer(RestStartTransferEvent e);

  void status(RestStatusEvent e);

  void transfer(RestTransferEvent e);

}
