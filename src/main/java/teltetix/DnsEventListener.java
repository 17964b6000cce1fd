package teltetix;

import java.util.EventListener;

/**
 * Receives the events fired by the <b>Dns</b> class.
 * 
 * <p>After creating a <b>Dns</b> instance, register the listener with
 * <i>addDnsEventListener()</i>.
 */
public interface DnsEventListener extends EventListener {

	/**
	 * Handler exceptions from the other events are also delivered here before the core sees them.
	 */
	public void error(DnsErrorEvent e);

	public void response(DnsResponseEvent e);

	public void SSLServerAuthentication(DnsSSLServerAuthenticationEvent e);

	public void SSLStatus(DnsSSLStatusEvent e);

}
