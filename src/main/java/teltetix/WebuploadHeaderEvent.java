package teltetix;

/**
 * Fired for every header line received by the client.
 * 
 * <i>field</i> will have the name of header field and <i>value</i>
 * will have the value sent by the server.
 */
public class WebuploadHeaderEvent extends java.util.EventObject {
 
  /**
   * Both stay null until the component sets them, so a handler can see null if no value was
   * assigned.
   */
  public String field = null;
  public String value = null;

  /**
   * Creates a new WebuploadHeaderEvent.
   * 
   * @param source The source object for the event.
   */
  WebuploadHeaderEvent(Object source) {
    super(source);
  }
}
