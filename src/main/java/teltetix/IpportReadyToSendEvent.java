/*
 * Event for readyToSend; it carries only its source, the Ipport.
 */
package teltetix;

import java.util.EventObject;

public class IpportReadyToSendEvent extends EventObject {

	IpportReadyToSendEvent(Object source) {
		super(source);
	}
}
