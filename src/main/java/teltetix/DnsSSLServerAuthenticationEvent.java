package teltetix;

import java.util.EventObject;

/**
 * The handler may set accept; Dns copies it back to the core after the handler returns.
 */
public class DnsSSLServerAuthenticationEvent extends EventObject {

	/**
	 * 
	 * This is the IP address of the server that has presented the certificate.
	 */
	public String remoteAddress = null;
	/**
	 * 
	 * This is the port of the server that has presented the certificate.
	 */
	public int remotePort = 0;
	/**
	 * 
	 * The bytes of the encoded server certificate.
	 */
	public byte[] certEncoded = null;
	/**
	 * 
	 * The subject of the certificate presented by the server in the SSL setup.
	 */
	public String certSubject = null;
	/**
	 * 
	 * The issuer of the certificate presented by the server in the SSL setup.
	 */
	public String certIssuer = null;
	/**
	 * 
	 * Relevant status information is provided with this parameter.
	 */
	public String status = null;
	/**
	 * 
	 * True if the component should continue with SSL key negotiation, false otherwise.
	 */
	public boolean accept = false;

	/* Constructor */

	DnsSSLServerAuthenticationEvent(Object source) {
		super(source);
	}
}
