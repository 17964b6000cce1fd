/*
 * Event passed to AtomEventListener.startTransfer, with a single int direction that starts at 0.
 */
package teltetix;

import java.util.EventObject;

public class AtomStartTransferEvent extends EventObject {
	public int direction;

	AtomStartTransferEvent(Object source) {
		super(source);
		
		this.direction = 0;
	}
}
