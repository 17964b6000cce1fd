package teltetix;

import java.util.EventObject;

/**
 * Also built by the fire methods when a handler throws, with code -1 and a wrapped message.
 */
public class WebformErrorEvent extends EventObject {

//* Fired when information is available about errors. 

	 /** The error code as an integer. */
	public int errorCode;
	 /** The error message. */
	public String description;
	
	
	/* Constructor. */
	WebformErrorEvent(Object source) { super(source); }
}
