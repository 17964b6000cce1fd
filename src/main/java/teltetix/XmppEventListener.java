/*
 * Declares seventeen callbacks, each taking one event type from this package. None has a default
 * body, so an implementing class must define every one, even those it leaves empty. Every event
 * constructor is package-private, so the events passed in can only be created by code in teltetix.
 */
package teltetix;

import java.util.EventListener;

public interface XmppEventListener extends EventListener
{
    public void IQ(XmppIQEvent e);

    public void PITrail(XmppPITrailEvent e);

    public void SSLServerAuthentication(XmppSSLServerAuthenticationEvent e);

    public void SSLStatus(XmppSSLStatusEvent e);

    public void buddyUpdate(XmppBuddyUpdateEvent e);

    public void connected(XmppConnectedEvent e);

    public void connectionStatus(XmppConnectionStatusEvent e);

    public void disconnected(XmppDisconnectedEvent e);

    public void endTransfer(XmppEndTransferEvent e);

    public void error(XmppErrorEvent e);

    public void messageIn(XmppMessageInEvent e);

    public void presence(XmppPresenceEvent e);

    public void readyToSend(XmppReadyToSendEvent e);

    public void startTransfer(XmppStartTransferEvent e);

    public void subscriptionRequest(XmppSubscriptionRequestEvent e);

    public void sync(XmppSyncEvent e);

    public void transfer(XmppTransferEvent e);

}
