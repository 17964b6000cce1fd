package teltetix;

import java.util.EventObject;

/*
 * SoapDisconnectedEvent to the caller
 */

public class SoapDisconnectedEvent extends EventObject {
  /** Numeric return code from disconnection. */
  public int statusCode = 0;

  /** Textual description  of the return code. */
  public String description = null;

  /**
   * Package-private; the fields are set after construction.
   */
  SoapDisconnectedEvent(Object source) {
    super(source);
  }
}
