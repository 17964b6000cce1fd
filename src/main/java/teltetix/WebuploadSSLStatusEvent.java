package teltetix;

/**
 * Fired when secure connection progress messages are available.
 */
public class WebuploadSSLStatusEvent extends java.util.EventObject {
 
  /**
   * Null until the component assigns the progress message text.
   */
  public String message = null;

  /**
   * Creates a new WebuploadSSLStatusEvent.
   * 
   * @param source The source object for the event.
   */
  WebuploadSSLStatusEvent(Object source) {
    super(source);
  }
}
