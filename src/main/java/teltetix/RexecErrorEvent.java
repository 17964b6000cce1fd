package teltetix;

import java.util.EventObject;

/**
 * Carries errors from the engine, and also failures thrown by other handlers.
 */
public class RexecErrorEvent extends EventObject {
  /**
    The error code.
  */
  public int errorCode = 0;
  /**
    The error description.
  */
  public String description = null;

  RexecErrorEvent(Object source) {
    super(source);
  }
}
