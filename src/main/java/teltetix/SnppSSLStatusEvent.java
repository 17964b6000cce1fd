package teltetix;

import java.util.EventObject;

/*
 * SnppSSLStatusEvent to the caller
 */

public class SnppSSLStatusEvent extends EventObject {
  /** Holds the SSL info message received by the component. */
  public String message = null;

  /**
   * Package-private; set by Snpp.fireSSLStatus.
   */
  SnppSSLStatusEvent(Object source) {
    super(source);
  }
}
