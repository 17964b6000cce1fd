package teltetix;

import java.util.EventObject;

/**
 * Carries a connection state change, with its status code, to the ConnectionStatus handler.
 */
public class WebformConnectionStatusEvent extends EventObject {

//* Fired to indicate changes in the connection state. 

	 /** The kind of connection change. */
	public String connectionEvent;
	 /** The status code of the change. */
	public int statusCode;
	 /** A description of the status code. */
	public String description;
	
	
	/* Constructor. */
	WebformConnectionStatusEvent(Object source) { super(source); }
}
