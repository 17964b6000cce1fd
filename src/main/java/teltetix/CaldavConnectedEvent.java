/*
 * Event object with a public status code and description, starting at zero and null.
 */
package teltetix;

public class CaldavConnectedEvent extends java.util.EventObject {

  public int statusCode;
  public String description;

  /* Generic constructor. */
  CaldavConnectedEvent(Object source) {
    super(source);
    statusCode = 0;
    description = null;
  }

}
