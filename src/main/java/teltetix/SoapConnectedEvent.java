package teltetix;

import java.util.EventObject;

/*
 * SoapConnectedEvent to the caller
 */

public class SoapConnectedEvent extends EventObject {
  /** The status code of the connection. */
  public int statusCode = 0;

  /** A textual description of the status. */
  public String description = null;

  /**
   * Package-private; the fields are set after construction.
   */
  SoapConnectedEvent(Object source) {
    super(source);
  }
}
