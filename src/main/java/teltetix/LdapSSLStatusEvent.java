/*
 * Event object holding a single message string; only package code can construct it.
 */
package teltetix;

import java.util.EventObject;

public class LdapSSLStatusEvent extends EventObject {
	LdapSSLStatusEvent(Object sender) {
		super(sender);
	}

	public String      message = null;	
}
