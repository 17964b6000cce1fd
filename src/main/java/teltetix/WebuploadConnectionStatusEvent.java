package teltetix;

import java.util.EventObject;

/**
  WebuploadConnectionStatusEvent.
 */
public class WebuploadConnectionStatusEvent extends EventObject {

  /**
    The connection event that occurred.
  */
  public String connectionEvent;
  /**
    Status code which corresponds with the action taken.
  */
  public int statusCode;
  /**
    A description of the event.
  */
  public String description;

  WebuploadConnectionStatusEvent(Object source) {
    // Fields start at null or 0 and are set by fireConnectionStatus before delivery.
    super(source);
    
    connectionEvent = null;
    statusCode = 0;
    description = null;
  }
}
