package teltetix;

/**
 * Fired when a connection to the server is established.
 */
public class WhoisConnectedEvent extends java.util.EventObject {
 
  /**
   * Defaults to 0 and null until fireConnected copies in the values.
   */
  public int statusCode = 0;
  public String description = null;

  /**
   * Creates a new WhoisConnectedEvent.
   * 
   * @param source The source object for the event.
   */
  WhoisConnectedEvent(Object source) {
    super(source);
  }
}
