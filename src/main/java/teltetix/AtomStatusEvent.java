/*
 * Event passed to AtomEventListener.status, with the HTTP version, numeric status code and
 * description set to null, 0 and null.
 */
package teltetix;

import java.util.EventObject;

public class AtomStatusEvent extends EventObject {
	public String HTTPVersion;
	public int statusCode;
	public String description;

	AtomStatusEvent(Object source) {
		super(source);
		
		this.HTTPVersion = null;
		this.statusCode = 0;
		this.description = null;
	}
}
