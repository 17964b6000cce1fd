/*
 * Event object with a public error code and description, initially zero and null.
 */
package teltetix;

public class CaldavErrorEvent extends java.util.EventObject {

  public int errorCode;
  public String description;

  /* Generic constructor. */
  CaldavErrorEvent(Object source) {
    super(source);
    errorCode = 0;
    description = null;
  }

}
