/*
 * Event passed to AtomEventListener.transfer, with direction, a long byte count, percent done and
 * the transferred bytes, all starting at zero or null.
 */
package teltetix;

import java.util.EventObject;

public class AtomTransferEvent extends EventObject {
	public int direction;
	public long bytesTransferred;
	public int percentDone;
	public byte[] text;

	AtomTransferEvent(Object source) {
		super(source);
		
		this.direction = 0;
		this.bytesTransferred = 0;
		this.percentDone = 0;
		this.text = null;
	}
}
