/*
 * Event object carrying a connection event string, a status code and a description as public
 * fields, initially null, zero and null.
 */
package teltetix;

public class CaldavConnectionStatusEvent extends java.util.EventObject {

  public String connectionEvent;
  public int statusCode;
  public String description;

  /* Generic constructor. */
  CaldavConnectionStatusEvent(Object source) {
    super(source);
    connectionEvent = null;
    statusCode = 0;
    description = null;
  }

}
