/*
 * Carries the connection event text, status code and description from Rcp.fireConnectionStatus.
 */
package teltetix;

public class RcpConnectionStatusEvent extends java.util.EventObject {

  public String connectionEvent = null;

  public int statusCode = 0;

  public String description = null;

  RcpConnectionStatusEvent(Object source) {
    super(source);
  }
}
