package teltetix;

import java.util.EventObject;

/*
 * SmtpExpandEvent to the caller
 */

public class SmtpExpandEvent extends EventObject {
  /** Holds the returned address. */
  public String address = null;

  /**
   * Package-private; the address is set after construction, before the listener sees the event.
   */
  SmtpExpandEvent(Object source) {
    super(source);
  }
}
