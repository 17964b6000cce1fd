/*
 * Event object holding a connection event string, a status code and a description as public
 * fields.
 */
package teltetix;

import java.util.EventObject;

public class LdapConnectionStatusEvent extends EventObject {
	LdapConnectionStatusEvent(Object sender) {
		super(sender);
	}

	public String      connectionEvent = null;
	public int         statusCode = 0;
	public String      description = null;	
}
