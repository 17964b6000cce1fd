/*
 * Holds a status code and description; only this package can construct it.
 */
package teltetix;

import java.util.EventObject;

public class WebsocketDisconnectedEvent extends EventObject {
  public int statusCode = 0;
  public String description = null;
  
  WebsocketDisconnectedEvent(Object source) {
    super(source);
  }
}
