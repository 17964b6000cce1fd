package teltetix;

import java.util.EventObject;

/*
 * SoapErrorEvent to the caller
 */

public class SoapErrorEvent extends EventObject {
  /** An error code. */
  public int errorCode = 0;

  /** A textual description of the error. */
  public String description = null;

  /**
   * Package-private; the fields are set after construction.
   */
  SoapErrorEvent(Object source) {
    super(source);
  }
}
