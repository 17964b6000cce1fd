package teltetix;

import java.util.EventObject;

/**
 * Carries the direction of a finished transfer to the EndTransfer handler.
 */
public class WebformEndTransferEvent extends EventObject {

//* Fired when a document has been fully transferred. 

	/** The direction of the transfer. */
	public int direction;
	
	
	/* Constructor. */
	WebformEndTransferEvent(Object source) { super(source); }
}
