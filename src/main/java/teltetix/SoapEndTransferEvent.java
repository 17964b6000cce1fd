package teltetix;

import java.util.EventObject;

/*
 * SoapEndTransferEvent to the caller
 */

public class SoapEndTransferEvent extends EventObject {
  /** The direction of the transfer. */
  public int direction = 0;

  /**
   * Package-private; direction is set after construction.
   */
  SoapEndTransferEvent(Object source) {
    super(source);
  }
}
