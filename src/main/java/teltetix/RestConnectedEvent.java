/*
 * Holds a status code and description for the connected callback of RestEventListener.
 */
package teltetix;

public class RestConnectedEvent extends java.util.EventObject {

  public int statusCode = 0;

  public String description = null;

  RestConnectedEvent(Object source) {
    super(source);
  }
}
