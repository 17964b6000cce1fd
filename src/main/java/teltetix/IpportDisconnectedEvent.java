/*
 * Event for disconnected, carrying the status code and description from fireDisconnected.
 */
package teltetix;

import java.util.EventObject;

public class IpportDisconnectedEvent extends EventObject {

	public int statusCode = 0;

	public String description = null;

	IpportDisconnectedEvent(Object source) {
		super(source);
	}
}
