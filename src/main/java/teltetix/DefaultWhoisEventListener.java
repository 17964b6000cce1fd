/*
 * Gives every Whois event an empty handler, so a subclass overrides only the events it needs.
 */
package teltetix;

public class DefaultWhoisEventListener implements WhoisEventListener {

	public DefaultWhoisEventListener() {
	
	}
	
	public void connected(WhoisConnectedEvent e) {}

	public void connectionStatus(WhoisConnectionStatusEvent e) {}

	public void disconnected(WhoisDisconnectedEvent e) {}

	public void error(WhoisErrorEvent e) {}

}
