package teltetix;

import java.util.EventObject;

/**
 * Raised when a transfer begins; direction tells which way the data flows.
 */
public class WebformStartTransferEvent extends EventObject {
  // The direction of the transfer.
  public int direction = 0;

  WebformStartTransferEvent(Object source) {
	  super(source);
  }
}
