/*
 * Event object holding a certificate's encoded bytes, subject, issuer and status, plus a public
 * accept flag that starts false.
 */
package teltetix;

import java.util.EventObject;

public class LdapSSLServerAuthenticationEvent extends EventObject {
	LdapSSLServerAuthenticationEvent(Object sender) {
		super(sender);
	}

	public byte[]  certEncoded = null;
	public String      certSubject = null;
	public String      certIssuer = null;
	public String      status = null;
	public boolean     accept = false;	
}
