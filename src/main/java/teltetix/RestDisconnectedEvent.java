/*
 * Holds a status code and description for the disconnected callback of RestEventListener.
 */
package teltetix;

public class RestDisconnectedEvent extends java.util.EventObject {

  public int statusCode = 0;

  public String description = null;

  RestDisconnectedEvent(Object source) {
    super(source);
  }
}
