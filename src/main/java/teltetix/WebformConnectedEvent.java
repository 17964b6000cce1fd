package teltetix;

import java.util.EventObject;

/**
 * Carries the status of a completed or failed connection attempt to the Connected handler.
 */
public class WebformConnectedEvent extends EventObject {

//* Fired immediately after a connection completes (or fails). 

	 /** The status code of the connection attempt. */
	public int statusCode;
	 /** A description of the status code. */
	public String description;
	
	
	/* Constructor. */
	WebformConnectedEvent(Object source) { super(source); }
}
