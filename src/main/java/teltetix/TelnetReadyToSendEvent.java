package teltetix;

import java.util.EventObject;

/**
 * Fired when data can be sent again.
 */
public class TelnetReadyToSendEvent extends EventObject {

	TelnetReadyToSendEvent(Object source) {
		super(source);
	}

}
