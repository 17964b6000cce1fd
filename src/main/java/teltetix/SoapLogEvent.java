package teltetix;

import java.util.EventObject;

/*
 * SoapLogEvent to the caller
 */

public class SoapLogEvent extends EventObject {
  /** Provides the level of message being logged. */
  public int logLevel = 0;

  /** Provides the message being logged. */
  public String message = null;

  /** Identifies the type of message. */
  public String logType = null;

  /**
   * Package-private; the fields are set after construction.
   */
  SoapLogEvent(Object source) {
    super(source);
  }
}
