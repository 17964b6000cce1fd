package teltetix;

import java.util.EventObject;

/*
 * SoapConnectionStatusEvent to the caller
 */

public class SoapConnectionStatusEvent extends EventObject {
  /** The type of connection event. */
  public String connectionEvent = null;

  /** Numeric return code. */
  public int statusCode = 0;

  /** Textual description of the return code. */
  public String description = null;

  /**
   * Package-private; the fields are set after construction.
   */
  SoapConnectionStatusEvent(Object source) {
    super(source);
  }
}
