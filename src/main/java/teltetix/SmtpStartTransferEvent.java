package teltetix;

import java.util.EventObject;

/*
 * SmtpStartTransferEvent to the caller
 */

public class SmtpStartTransferEvent extends EventObject {
  /** The direction of the transfer. */
  public int direction = 0;

  /**
   * Package-private; direction is set after construction.
   */
  SmtpStartTransferEvent(Object source) {
    super(source);
  }
}
