/*
 * Carries the status code and description that Rcp.fireConnected hands to the listener.
 */
package teltetix;

public class RcpConnectedEvent extends java.util.EventObject {

  public int statusCode = 0;

  public String description = null;

  RcpConnectedEvent(Object source) {
    super(source);
  }
}
