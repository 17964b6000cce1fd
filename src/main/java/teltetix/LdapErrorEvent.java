/*
 * Event object holding an error code and its description as public fields.
 */
package teltetix;

import java.util.EventObject;

public class LdapErrorEvent extends EventObject {
	LdapErrorEvent(Object sender) {
		super(sender);
	}

	public int         errorCode = 0;
	public String      description = null;	
}
