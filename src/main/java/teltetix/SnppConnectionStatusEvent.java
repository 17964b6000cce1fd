package teltetix;

import java.util.EventObject;

/*
 * SnppConnectionStatusEvent to the caller
 */

public class SnppConnectionStatusEvent extends EventObject {
  /** The connection event. */
  public String connectionEvent = null;

  /** The status code associated with the event. */
  public int statusCode = 0;

  /** A textual description of the event. */
  public String description = null;

  /**
   * Package-private; the fields are filled in by Snpp.fireConnectionStatus before delivery.
   */
  SnppConnectionStatusEvent(Object source) {
    super(source);
  }
}
