package teltetix;

import java.util.EventObject;

/*
 * SmtpConnectionStatusEvent to the caller
 */

public class SmtpConnectionStatusEvent extends EventObject {
  /** The type of connection event. */
  public String connectionEvent = null;

  /** Numeric return code. */
  public int statusCode = 0;

  /** Textual description of the return code. */
  public String description = null;

  /**
   * Package-private, so only this package creates these events; the public fields are filled in
   * after construction, before the event is delivered.
   */
  SmtpConnectionStatusEvent(Object source) {
    super(source);
  }
}
