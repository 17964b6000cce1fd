/*
 * Callback contract with one method per event type, so an implementer must define all twelve, each
 * receiving the matching event object whose public fields carry that event's data.
 */
package teltetix;

import java.util.EventListener;

public interface WebsocketEventListener extends EventListener {
  void connected(WebsocketConnectedEvent e);
  void connectionStatus(WebsocketConnectionStatusEvent e);
  void dataIn(WebsocketDataInEvent e);
  void disconnected(WebsocketDisconnectedEvent e);
  void error(WebsocketErrorEvent e);
  void header(WebsocketHeaderEvent e);
  void log(WebsocketLogEvent e);
  void readyToSend(WebsocketReadyToSendEvent e);
  void redirect(WebsocketRedirectEvent e);
  void SSLServerAuthentication(WebsocketSSLServerAuthenticationEvent e);
  void SSLStatus(WebsocketSSLStatusEvent e);
  void setCookie(WebsocketSetCookieEvent e);
}
