/*
 * Event object holding the message id and DN of one search result entry.
 */
package teltetix;

import java.util.EventObject;

public class LdapSearchResultEvent extends EventObject {
	LdapSearchResultEvent(Object sender) {
		super(sender);
	}

	public int         messageId = 0;
	public String      DN = null;	
}
