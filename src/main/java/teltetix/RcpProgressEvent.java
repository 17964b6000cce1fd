/*
 * Carries the percentDone value that Rcp.fireProgress passes to the listener.
 */
package teltetix;

public class RcpProgressEvent extends java.util.EventObject {

  public int percentDone = 0;

  RcpProgressEvent(Object source) {
    super(source);
  }
}
