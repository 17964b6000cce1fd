/*
 * Event passed to AtomEventListener.redirect with a target location and a public, writable accept
 * flag that starts false.
 */
package teltetix;

import java.util.EventObject;

public class AtomRedirectEvent extends EventObject {
	public String location;
	public boolean accept;

	AtomRedirectEvent(Object source) {
		super(source);
		
		this.location = null;
		this.accept = false;
	}
}
