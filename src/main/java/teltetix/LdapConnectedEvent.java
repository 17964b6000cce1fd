/*
 * Event object holding a status code and a description; only package code can construct it.
 */
package teltetix;

import java.util.EventObject;

public class LdapConnectedEvent extends EventObject {
	LdapConnectedEvent(Object sender) {
		super(sender);
	}

	public int         statusCode = 0;
	public String      description = null;	
}
