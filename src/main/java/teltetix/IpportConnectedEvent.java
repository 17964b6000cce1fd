/*
 * Event for connected, carrying the status code and description passed to fireConnected.
 */
package teltetix;

import java.util.EventObject;

public class IpportConnectedEvent extends EventObject {

	public int statusCode = 0;

	public String description = null;

	IpportConnectedEvent(Object source) {
		super(source);
	}
}
