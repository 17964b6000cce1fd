/*
 * Event object holding one user's name, description, last logon, group membership and DN as public
 * fields.
 */
package teltetix;

import java.util.EventObject;

public class LdapUserListEvent extends EventObject {
	LdapUserListEvent(Object sender) {
		super(sender);
	}

	public String      name = null;
	public String      description = null;
	public String      lastLogon = null;
	public String      memberOf = null;
	public String      dn = null;	
}
