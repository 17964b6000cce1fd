package teltetix;

import java.util.EventObject;

/*
 * SoapStartTransferEvent to the caller
 */

public class SoapStartTransferEvent extends EventObject {
  /** The direction of the transfer. */
  public int direction = 0;

  /**
   * Package-private; direction is set after construction.
   */
  SoapStartTransferEvent(Object source) {
    super(source);
  }
}
