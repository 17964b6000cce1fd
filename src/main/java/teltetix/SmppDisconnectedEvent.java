/*
 * Carries the status code and description from Smpp.fireDisconnected to the disconnected callback.
 */
package teltetix;

import java.util.EventObject;

public class SmppDisconnectedEvent extends EventObject {

  public int statusCode = 0;
  
  public String description = null;

  SmppDisconnectedEvent(Object source) {
    super(source);
  }

}
