package teltetix;

/**
 * Fields of the Status event of the Odata component, filled in before the listener is called.
 */
public class OdataStatusEvent extends java.util.EventObject {

  public String HTTPVersion;
  public int statusCode;
  public String description;

  OdataStatusEvent(Object source) {
    super(source);
    HTTPVersion = null;
    statusCode = 0;
    description = null;
  }
}
