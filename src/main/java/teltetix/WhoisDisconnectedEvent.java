package teltetix;

/**
 * Fired when a connection is closed.
 */
public class WhoisDisconnectedEvent extends java.util.EventObject {
 
  /**
   * Defaults to 0 and null until fireDisconnected sets them.
   */
  public int statusCode = 0;
  public String description = null;

  /**
   * Creates a new WhoisDisconnectedEvent.
   * 
   * @param source The source object for the event.
   */
  WhoisDisconnectedEvent(Object source) {
    super(source);
  }
}
