/*
 * Event for connectionStatus, carrying the connection event name, status code and description from
 * fireConnectionStatus.
 */
package teltetix;

import java.util.EventObject;

public class IpportConnectionStatusEvent extends EventObject {

	public String connectionEvent = null;

	public int statusCode = 0;

	public String description = null;

	IpportConnectionStatusEvent(Object source) {
		super(source);
	}
}
