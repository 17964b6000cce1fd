package teltetix;

/**
 * Fields of the Header event of the Odata component, filled in before the listener is called.
 */
public class OdataHeaderEvent extends java.util.EventObject {

  public String field;
  public String value;

  OdataHeaderEvent(Object source) {
    super(source);
    field = null;
    value = null;
  }
}
