package teltetix;

import java.util.EventObject;

/**
 * Carries the code and text of a failure passed to DnsEventListener.error.
 */
public class DnsErrorEvent extends EventObject {

	/**
	 * The error code.
	 */
	public int errorCode = 0;
	/**
	 * Textual description of the error.
	 */
	public String description = null;

	/* Constructor */

	DnsErrorEvent(Object source) {
		super(source);
	}
}
