package teltetix;

/**
 * Fields of the Disconnected event of the Odata component, filled in before the listener is called.
 */
public class OdataDisconnectedEvent extends java.util.EventObject {

  public int statusCode;
  public String description;

  OdataDisconnectedEvent(Object source) {
    super(source);
    statusCode = 0;
    description = null;
  }
}
