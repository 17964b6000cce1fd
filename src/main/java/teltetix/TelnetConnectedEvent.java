package teltetix;

import java.util.EventObject;

/**
 * statusCode is 0 after a successful connect; otherwise it and description tell why it failed.
 */
public class TelnetConnectedEvent extends EventObject {

	public int statusCode = 0;

	public String description = null;

	TelnetConnectedEvent(Object source) {
		super(source);
	}

}
