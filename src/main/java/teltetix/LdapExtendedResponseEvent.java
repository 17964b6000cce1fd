/*
 * Event object holding a message id, DN, result code and description, plus a response name and raw
 * response bytes.
 */
package teltetix;

import java.util.EventObject;

public class LdapExtendedResponseEvent extends EventObject {
	LdapExtendedResponseEvent(Object sender) {
		super(sender);
	}

	public int         messageId = 0;
	public String      DN = null;
	public int         resultCode = 0;
	public String      resultDescription = null;
	public String      responseName = null;
	public byte[]  responseValue = null;	
}
