/*
 * Holds the connection event text, status code and description for the connectionStatus callback.
 */
package teltetix;

public class RestConnectionStatusEvent extends java.util.EventObject {

  public String connectionEvent = null;

  public int statusCode = 0;

  public String description = null;

  RestConnectionStatusEvent(Object source) {
    super(source);
  }
}
