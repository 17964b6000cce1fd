/*
 * Holds one header field name and its value; only this package can construct it.
 */
package teltetix;

import java.util.EventObject;

public class WebsocketHeaderEvent extends EventObject {
  public String field = null;
  public String value = null;
  
  WebsocketHeaderEvent(Object source) {
    super(source);
  }
}
