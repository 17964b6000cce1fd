/*
 * Event object holding a status code and a description; only package code can construct it.
 */
package teltetix;

import java.util.EventObject;

public class LdapDisconnectedEvent extends EventObject {
	LdapDisconnectedEvent(Object sender) {
		super(sender);
	}

	public int         statusCode = 0;
	public String      description = null;	
}
