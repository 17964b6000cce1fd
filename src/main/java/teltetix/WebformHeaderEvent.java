package teltetix;

import java.util.EventObject;

/**
 * Carries one header field and its value to the Header handler, once for each header line.
 */
public class WebformHeaderEvent extends EventObject {

//* Fired every time a header line comes in. 

	 /** The Field that has been read from the header line. */
	public String field;
	 /** The Value that has been read from the header line. */
	public String value;
	
	
	/* Constructor. */
	WebformHeaderEvent(Object source) { super(source); }
}
