/*
 * Carries the status code and description that Smpp.fireConnected passes to the listener's
 * connected callback.
 */
package teltetix;

import java.util.EventObject;

public class SmppConnectedEvent extends EventObject {

  public int statusCode = 0;
  
  public String description = null;

  SmppConnectedEvent(Object source) {
    super(source);
  }

}
