package teltetix;

import java.util.EventObject;

/*
 * SnppPITrailEvent to the caller
 */

public class SnppPITrailEvent extends EventObject {
  /** Indicates the direction of the message. */
  public int direction = 0;

  /** The information exchanged. */
  public String message = null;

  /**
   * Package-private; set by Snpp.firePITrail.
   */
  SnppPITrailEvent(Object source) {
    super(source);
  }
}
