package teltetix;

/**
 * Fired when the status of the connection changes.
 * 
 * The <i>connectionEvent</i>, <i>statusCode</i>, and <i>description</i> 
 * parameters give further information regarding the connection status 
 * change.
 */
public class WhoisConnectionStatusEvent extends java.util.EventObject {
 
  /**
   * Defaults to null and 0 until fireConnectionStatus sets all three fields before calling the
   * handler.
   */
  public String connectionEvent = null;
  public int statusCode = 0;
  public String description = null;

  /**
   * Creates a new WhoisConnectionStatusEvent.
   * 
   * @param source The source object for the event.
   */
  WhoisConnectionStatusEvent(Object source) {
    super(source);
  }
}
