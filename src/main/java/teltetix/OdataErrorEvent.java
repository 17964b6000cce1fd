package teltetix;

/**
 * Fields of the Error event of the Odata component, filled in before the listener is called.
 */
public class OdataErrorEvent extends java.util.EventObject {

  public int errorCode;
  public String description;

  OdataErrorEvent(Object source) {
    super(source);
    errorCode = 0;
    description = null;
  }
}
