/*
 * Holds an error code and description; only this package can construct it.
 */
package teltetix;

import java.util.EventObject;

public class WebsocketErrorEvent extends EventObject {
  public int errorCode = 0;
  public String description = null;
  
  WebsocketErrorEvent(Object source) {
    super(source);
  }
}
