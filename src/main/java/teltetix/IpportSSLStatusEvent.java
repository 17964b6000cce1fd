/*
 * Event for SSLStatus, carrying the message passed to fireSSLStatus.
 */
package teltetix;

import java.util.EventObject;

public class IpportSSLStatusEvent extends
		EventObject {

	public String message = null;

	IpportSSLStatusEvent(Object source) {
		super(source);
	}
}
