package teltetix;

/**
 * Holds a log level, message and log type for the log callback.
 */
public class RestLogEvent extends java.util.EventObject {

  public int logLevel = 0;

  public String message = null;

  public String logType = null;

  RestLogEvent(Object source) {
    super(source);
  }
}
