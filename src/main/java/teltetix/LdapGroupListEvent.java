/*
 * Event object holding one group's name, description and DN as public fields.
 */
package teltetix;

import java.util.EventObject;

public class LdapGroupListEvent extends EventObject {
	LdapGroupListEvent(Object sender) {
		super(sender);
	}

	public String      name = null;
	public String      description = null;
	public String      dn = null;	
}
