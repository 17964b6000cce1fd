/*
 * Event object holding one computer's name, operating system, last logon, logon count and DN as
 * public fields.
 */
package teltetix;

import java.util.EventObject;

public class LdapComputerListEvent extends EventObject {
	LdapComputerListEvent(Object sender) {
		super(sender);
	}

	public String      name = null;
	public String      operatingSystem = null;
	public String      lastLogon = null;
	public int         logonCount = 0;
	public String      dn = null;	
}
