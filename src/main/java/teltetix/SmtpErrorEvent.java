package teltetix;

import java.util.EventObject;

/*
 * SmtpErrorEvent to the caller
 */

public class SmtpErrorEvent extends EventObject {
  /** Numeric error code. */
  public int errorCode = 0;

  /** A textual description of the error. */
  public String description = null;

  /**
   * Package-private; errorCode and description are assigned after construction, before delivery to
   * the listener.
   */
  SmtpErrorEvent(Object source) {
    super(source);
  }
}
