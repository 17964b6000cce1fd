/*
 * Holds a connection event label, status code and description; only this package can construct it.
 */
package teltetix;

import java.util.EventObject;

public class WebsocketConnectionStatusEvent extends EventObject {
  public String connectionEvent = null;
  public int statusCode = 0;
  public String description = null;
  
  WebsocketConnectionStatusEvent(Object source) {
    super(source);
  }
}
