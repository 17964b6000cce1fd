package teltetix;

/**
 * Holds the HTTPVersion string, numeric status code and description for the status callback.
 */
public class RestStatusEvent extends java.util.EventObject {

  public String HTTPVersion = null;

  public int statusCode = 0;

  public String description = null;

  RestStatusEvent(Object source) {
    super(source);
  }
}
