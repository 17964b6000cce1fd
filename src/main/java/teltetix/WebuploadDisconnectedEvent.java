package teltetix;

import java.util.EventObject;

/**
  WebuploadDisconnectedEvent.
 */
public class WebuploadDisconnectedEvent extends EventObject {

  /**
    The status code reported on disconnection.
  */
  public int statusCode;
  /**
    The description of the connection status.
  */
  public String description;

  WebuploadDisconnectedEvent(Object source) {
    // Fields start at 0 and null and are set by fireDisconnected before delivery.
    super(source);
    
    statusCode = 0;
    description = null;
  }
}
