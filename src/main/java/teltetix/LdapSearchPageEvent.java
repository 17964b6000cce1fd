/*
 * Event object holding a message id, a DN and a result, plus a cancelSearch flag that starts false
 * and that handlers may set.
 */
package teltetix;

import java.util.EventObject;

public class LdapSearchPageEvent extends EventObject {
	LdapSearchPageEvent(Object sender) {
		super(sender);
	}

	public int         messageId = 0;
	public String      DN = null;
	public int         resultCode = 0;
	public String      resultDescription = null;
	public boolean     cancelSearch = false;	
}
