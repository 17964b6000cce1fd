package teltetix;

import java.util.EventObject;

/*
 * SmtpPITrailEvent to the caller
 */

public class SmtpPITrailEvent extends EventObject {
  /** Indicates the direction of the message. */
  public int direction = 0;

  /** The information exchanged. */
  public String message = null;

  /**
   * Package-private; direction and message are set after construction by the firing code.
   */
  SmtpPITrailEvent(Object source) {
    super(source);
  }
}
