/*
 * Supplies an empty body for every XMPP listener callback, so a subclass overrides only the events
 * it cares about and the rest do nothing.
 */
package teltetix;

public class DefaultXmppEventListener implements XmppEventListener {

	public DefaultXmppEventListener() {
	
	}
	
	public void IQ(XmppIQEvent e) {}

	public void PITrail(XmppPITrailEvent e) {}

	public void SSLServerAuthentication(XmppSSLServerAuthenticationEvent e) {}

	public void SSLStatus(XmppSSLStatusEvent e) {}

	public void buddyUpdate(XmppBuddyUpdateEvent e) {}

	public void connected(XmppConnectedEvent e) {}

	public void connectionStatus(XmppConnectionStatusEvent e) {}

	public void disconnected(XmppDisconnectedEvent e) {}

	public void endTransfer(XmppEndTransferEvent e) {}

	/**
	 * Nothing reacts to errors here; a subclass must override this to see failures.
	 */
	public void error(XmppErrorEvent e) {}

	/**
	 * Incoming messages are dropped by this default; override it to receive them.
	 */
	public void messageIn(XmppMessageInEvent e) {}

	public void presence(XmppPresenceEvent e) {}

	public void readyToSend(XmppReadyToSendEvent e) {}

	public void startTransfer(XmppStartTransferEvent e) {}

	public void subscriptionRequest(XmppSubscriptionRequestEvent e) {}

	public void sync(XmppSyncEvent e) {}

	public void transfer(XmppTransferEvent e) {}

}
