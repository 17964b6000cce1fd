/*
 * Holds a single status message string; only this package can construct it.
 */
package teltetix;

import java.util.EventObject;

public class WebsocketSSLStatusEvent extends EventObject {
  public String message = null;
  
  WebsocketSSLStatusEvent(Object source) {
    super(source);
  }
}
