/*
 * Declares fourteen callbacks, one per Atom event class, and each receives its own EventObject
 * subclass. An implementation must supply every method, because none has a default body.
 */
package teltetix;

import java.util.EventListener;

public interface AtomEventListener extends EventListener {
	void SSLServerAuthentication(AtomSSLServerAuthenticationEvent e);
	void SSLStatus(AtomSSLStatusEvent e);
	void connected(AtomConnectedEvent e);
	void connectionStatus(AtomConnectionStatusEvent e);
	void disconnected(AtomDisconnectedEvent e);
	void endTransfer(AtomEndTransferEvent e);
	void error(AtomErrorEvent e);
	void header(AtomHeaderEvent e);
	void log(AtomLogEvent e);
	void redirect(AtomRedirectEvent e);
	void setCookie(AtomSetCookieEvent e);
	void startTransfer(AtomStartTransferEvent e);
	void status(AtomStatusEvent e);
	void transfer(AtomTransferEvent e);

}
