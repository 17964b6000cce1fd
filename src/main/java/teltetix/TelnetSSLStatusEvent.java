package teltetix;

import java.util.EventObject;

/**
 * message tells the progress of the SSL connection.
 */
public class TelnetSSLStatusEvent extends EventObject {

	public String message = null;

	TelnetSSLStatusEvent(Object source) {
		super(source);
	}

}
