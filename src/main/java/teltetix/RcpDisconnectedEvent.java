/*
 * Carries the status code and description that Rcp.fireDisconnected hands to the listener.
 */
package teltetix;

public class RcpDisconnectedEvent extends java.util.EventObject {

  public int statusCode = 0;

  public String description = null;

  RcpDisconnectedEvent(Object source) {
    super(source);
  }
}
