package teltetix;

import java.util.EventObject;

/**
 * connectionEvent names the step of the connection; statusCode and description tell how it went.
 */
public class TelnetConnectionStatusEvent extends EventObject {

	public String connectionEvent = null;

	public int statusCode = 0;

	public String description = null;

	TelnetConnectionStatusEvent(Object source) {
		super(source);
	}

}
