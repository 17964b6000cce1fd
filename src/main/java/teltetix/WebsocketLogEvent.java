/*
 * Holds a log message, its numeric logLevel and its logType string.
 */
package teltetix;

import java.util.EventObject;

public class WebsocketLogEvent extends EventObject {
  public int logLevel = 0;
  public String message = null;
  public String logType = null;
  
  WebsocketLogEvent(Object source) {
    super(source);
  }
}
