package teltetix;

import java.util.EventObject;

/**
 * Carries one log entry from the Webform component to its listener; fields are filled in after
 * construction.
 */
public class WebformLogEvent extends EventObject {
  // The logging level (verbosity) of the message.
  public int logLevel = 0;
  // The log message.
  public String message = null;
  // The type of log entry.
  public String logType = null;

  WebformLogEvent(Object source) {
	  super(source);
  }
}
