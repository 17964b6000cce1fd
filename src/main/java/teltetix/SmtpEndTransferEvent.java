package teltetix;

import java.util.EventObject;

/*
 * SmtpEndTransferEvent to the caller
 */

public class SmtpEndTransferEvent extends EventObject {
  /** The direction of the transfer. */
  public int direction = 0;

  /**
   * Package-private; the direction field is set by the firing code after construction.
   */
  SmtpEndTransferEvent(Object source) {
    super(source);
  }
}
