package teltetix;

/**
 * Fields of the SSLStatus event of the Odata component, filled in before the listener is called.
 */
public class OdataSSLStatusEvent extends java.util.EventObject {

  public String message;

  OdataSSLStatusEvent(Object source) {
    super(source);
    message = null;
  }
}
