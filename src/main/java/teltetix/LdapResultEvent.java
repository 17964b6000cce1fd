/*
 * Event object holding a message id, a DN, and a result code with its text description.
 */
package teltetix;

import java.util.EventObject;

public class LdapResultEvent extends EventObject {
	LdapResultEvent(Object sender) {
		super(sender);
	}

	public int         messageId = 0;
	public String      DN = null;
	public int         resultCode = 0;
	public String      resultDescription = null;	
}
