package teltetix;

import java.util.EventObject;

/*
 * SoapStatusEvent to the caller
 */

public class SoapStatusEvent extends EventObject {
  /** The HTTP version of the status line. */
  public String HTTPVersion = null;

  /** The status of the transaction. */
  public int statusCode = 0;

  /** A textual description of the status code. */
  public String description = null;

  /**
   * Package-private; the fields are set after construction.
   */
  SoapStatusEvent(Object source) {
    super(source);
  }
}
