/*
 * Event object pairing a public field string with a value string, both initially null.
 */
package teltetix;

public class CaldavHeaderEvent extends java.util.EventObject {

  public String field;
  public String value;

  /* Generic constructor. */
  CaldavHeaderEvent(Object source) {
    super(source);
    field = null;
    value = null;
  }

}
