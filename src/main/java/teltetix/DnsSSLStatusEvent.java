package teltetix;

import java.util.EventObject;

/**
 * Filled by Dns.fireSSLStatus with the remote endpoint and message.
 */
public class DnsSSLStatusEvent extends EventObject {

	/**
	 * 
	 * This is the IP address of the remote server.
	 */
	public String remoteAddress = null;
	/**
	 * 
	 * This is the port of the remote server.
	 */
	public int remotePort = 0;
	/**
	 * 
	 * The status message.
	 */
	public String message = null;

	/* Constructor */

	DnsSSLStatusEvent(Object source) {
		super(source);
	}
}
