/*
 * Event object with a public status code and description, which only package code can construct.
 */
package teltetix;

public class CaldavDisconnectedEvent extends java.util.EventObject {

  public int statusCode;
  public String description;

  /* Generic constructor. */
  CaldavDisconnectedEvent(Object source) {
    super(source);
    statusCode = 0;
    description = null;
  }

}
