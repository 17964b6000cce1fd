package teltetix;

/**
 * Fired once for each log message.
 */
public class WebuploadLogEvent extends java.util.EventObject {
 
  /**
   * Defaults are zero and null; the component fills them in before the log callback runs.
   */
  public int logLevel = 0;
  public String message = null;
  public String logType = null;

  /**
   * Creates a new WebuploadLogEvent.
   * 
   * @param source The source object for the event.
   */
  WebuploadLogEvent(Object source) {
    super(source);
  }
}
