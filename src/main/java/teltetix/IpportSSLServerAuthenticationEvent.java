/*
 * Event for SSLServerAuthentication. A handler may set accept, which fireSSLServerAuthentication
 * copies back into the caller's array.
 */
package teltetix;

import java.util.EventObject;

public class IpportSSLServerAuthenticationEvent extends
		EventObject {

	public byte[] certEncoded = null;

	public String certSubject = null;

	public String certIssuer = null;

	public String status = null;

	public boolean accept = false;

	IpportSSLServerAuthenticationEvent(Object source) {
		super(source);
	}
}
