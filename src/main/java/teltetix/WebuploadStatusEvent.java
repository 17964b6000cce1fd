package teltetix;

/**
 * Fired when a response is received from the server.
 * 
 *  This event returns the <i>statusCode</i> and <i>description</i> supplied
 *  by the server as well as the version of the HTTP protocol (<i>HTTPVersion</i>)
 *  used in the communication.
 */
public class WebuploadStatusEvent extends java.util.EventObject {
 
  /**
   * statusCode defaults to 0 and the strings to null; a handler sees these defaults if the
   * component leaves a value unset.
   */
  public String HTTPVersion = null;
  public int statusCode = 0;
  public String description = null;

  /**
   * Creates a new WebuploadStatusEvent.
   * 
   * @param source The source object for the event.
   */
  WebuploadStatusEvent(Object source) {
    super(source);
  }
}
