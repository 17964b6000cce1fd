package teltetix;

import java.util.EventObject;

/**
 * Reports a connection progress step, with its status code and description.
 */
public class RexecConnectionStatusEvent extends EventObject {
  /**
    The connection event being reported.
  */
  public String connectionEvent = null;
  /**
    Status code of the connection event.
  */
  public int statusCode = 0;
  /**
    Description of the status code.
  */
  public String description = null;

  RexecConnectionStatusEvent(Object source) {
    super(source);
  }
}
