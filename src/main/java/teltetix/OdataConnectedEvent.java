package teltetix;

/**
 * Fields of the Connected event of the Odata component, filled in before the listener is called.
 */
public class OdataConnectedEvent extends java.util.EventObject {

  public int statusCode;
  public String description;

  OdataConnectedEvent(Object source) {
    super(source);
    statusCode = 0;
    description = null;
  }
}
