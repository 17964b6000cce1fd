/*
 * Event passed to AtomEventListener.error, carrying a public error code and description
 * initialized to 0 and null.
 */
package teltetix;

import java.util.EventObject;

public class AtomErrorEvent extends EventObject {
	public int errorCode;
	public String description;

	AtomErrorEvent(Object source) {
		super(source);
		
		this.errorCode = 0;
		this.description = null;
	}
}
