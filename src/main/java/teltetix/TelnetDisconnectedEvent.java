package teltetix;

import java.util.EventObject;

/**
 * statusCode and description tell why the connection closed.
 */
public class TelnetDisconnectedEvent extends EventObject {

	public int statusCode = 0;

	public String description = null;

	TelnetDisconnectedEvent(Object source) {
		super(source);
	}

}
