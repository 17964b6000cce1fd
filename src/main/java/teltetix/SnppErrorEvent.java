package teltetix;

import java.util.EventObject;

/*
 * SnppErrorEvent to the caller
 */

public class SnppErrorEvent extends EventObject {
  /** The error code. */
  public int errorCode = 0;

  /** A textual description of the error. */
  public String description = null;

  /**
   * Package-private; also used to report exceptions thrown from other Snpp handlers, with
   * errorCode -1.
   */
  SnppErrorEvent(Object source) {
    super(source);
  }
}
