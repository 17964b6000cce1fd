package teltetix;

import java.util.EventObject;

/**
 * errorCode and description of an error, including one thrown by another event handler.
 */
public class TelnetErrorEvent extends EventObject {

	public int errorCode = 0;

	public String description = null;

	TelnetErrorEvent(Object source) {
		super(source);
	}

}
