/*
 * Holds connectionEvent, statusCode and description, filled by Smpp.fireConnectionStatus for the
 * connectionStatus callback.
 */
package teltetix;

import java.util.EventObject;

public class SmppConnectionStatusEvent extends EventObject {

  public String connectionEvent = null;
  
  public int statusCode = 0;
  
  public String description = null;

  SmppConnectionStatusEvent(Object source) {
    super(source);
  }

}
