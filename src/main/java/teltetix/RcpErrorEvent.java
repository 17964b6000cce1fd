/*
 * Carries an error code and description; Rcp also builds one when a handler throws.
 */
package teltetix;

public class RcpErrorEvent extends java.util.EventObject {

  public int errorCode = 0;

  public String description = null;

  RcpErrorEvent(Object source) {
    super(source);
  }
}
