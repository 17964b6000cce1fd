/*
 * Event for error; fireError fills it, and so do the other fire methods when their handler throws.
 */
package teltetix;

import java.util.EventObject;

public class IpportErrorEvent extends EventObject {

	public int errorCode = 0;

	public String description = null;

	IpportErrorEvent(Object source) {
		super(source);
	}
}
