/*
 * Holds a status code and description; only this package can construct it.
 */
package teltetix;

import java.util.EventObject;

public class WebsocketConnectedEvent extends EventObject {
  public int statusCode = 0;
  public String description = null;
  
  WebsocketConnectedEvent(Object source) {
    super(source);
  }
}
