/*
 * Event object holding a message id and an LDAP URL string as public fields.
 */
package teltetix;

import java.util.EventObject;

public class LdapSearchResultReferenceEvent extends EventObject {
	LdapSearchResultReferenceEvent(Object sender) {
		super(sender);
	}

	public int         messageId = 0;
	public String      ldapUrl = null;	
}
