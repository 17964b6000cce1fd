/*
 * Event object holding a message, its description, and an int direction that starts at 0.
 */
package teltetix;

import java.util.EventObject;

public class LdapPITrailEvent extends EventObject {
	LdapPITrailEvent(Object sender) {
		super(sender);
	}

	public int         direction = 0;
	public String      description = null;
	public String      message = null;	
}
