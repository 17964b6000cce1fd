/*
 * Holds a redirect location and a public, writable accept flag that starts false.
 */
package teltetix;

import java.util.EventObject;

public class WebsocketRedirectEvent extends EventObject {
  public String location = null;
  public boolean accept = false;
  
  WebsocketRedirectEvent(Object source) {
    super(source);
  }
}
