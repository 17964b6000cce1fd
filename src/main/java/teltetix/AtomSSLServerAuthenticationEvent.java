/*
 * Event passed to AtomEventListener.SSLServerAuthentication, exposing the encoded certificate
 * bytes, subject, issuer and status, plus a writable accept flag. Every field starts as null or
 * false.
 */
package teltetix;

import java.util.EventObject;

public class AtomSSLServerAuthenticationEvent extends EventObject {
	public byte[] certEncoded;
	public String certSubject;
	public String certIssuer;
	public String status;
	public boolean accept;

	AtomSSLServerAuthenticationEvent(Object source) {
		super(source);
		
		this.certEncoded = null;
		this.certSubject = null;
		this.certIssuer = null;
		this.status = null;
		this.accept = false;
	}
}
