/*
 * Event object holding a single public message string, initially null.
 */
package teltetix;

public class CaldavSSLStatusEvent extends java.util.EventObject {

  public String message;

  /* Generic constructor. */
  CaldavSSLStatusEvent(Object source) {
    super(source);
    message = null;
  }

}
