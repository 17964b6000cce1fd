package teltetix;

import java.util.EventObject;

/**
  WebuploadConnectedEvent.
 */
public class WebuploadConnectedEvent extends EventObject {

  /**
    The status code of the connection attempt.
  */
  public int statusCode;
  /**
    The description of the connection status. 
  */
  public String description;

  WebuploadConnectedEvent(Object source) {
    // Fields start at 0 and null until the component fills them in just before the event fires.
    super(source);
    
    statusCode = 0;
    description = null;
  }
}
