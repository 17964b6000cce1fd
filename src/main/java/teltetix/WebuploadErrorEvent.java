package teltetix;

import java.util.EventObject;

/**
  WebuploadErrorEvent.
 */
public class WebuploadErrorEvent extends EventObject {

  /**
    The error code reported by the component.
  */
  public int errorCode;
  /**
    The description of the error reported by the component.
  */
  public String description;

  WebuploadErrorEvent(Object source) {
    // The error code is -1 when the event wraps an exception thrown by another event handler.
    super(source);
    
    errorCode = 0;
    description = null;
  }
}
