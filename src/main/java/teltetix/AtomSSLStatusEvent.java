/*
 * Event passed to AtomEventListener.SSLStatus, carrying a single message string that is null at
 * construction.
 */
package teltetix;

import java.util.EventObject;

public class AtomSSLStatusEvent extends EventObject {
	public String message;

	AtomSSLStatusEvent(Object source) {
		super(source);
		
		this.message = null;
	}
}
