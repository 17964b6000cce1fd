package teltetix;

import java.util.EventObject;

/**
 * Carries the status code and description of a closed connection to the Disconnected handler.
 */
public class WebformDisconnectedEvent extends EventObject {

//* Fired when a connection is closed. 

	 /** The status code of the disconnection. */
	public int statusCode;
	 /** A description of the status code. */
	public String description;
	
	
	/* Constructor. */
	WebformDisconnectedEvent(Object source) { super(source); }
}
