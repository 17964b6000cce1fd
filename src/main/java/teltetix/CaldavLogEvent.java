/*
 * Event object carrying a public log level, message and log type, starting at zero, null and null.
 */
package teltetix;

public class CaldavLogEvent extends java.util.EventObject {

  public int logLevel;
  public String message;
  public String logType;

  /* Generic constructor. */
  CaldavLogEvent(Object source) {
    super(source);
    logLevel = 0;
    message = null;
    logType = null;
  }

}
