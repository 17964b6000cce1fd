package teltetix;

/**
 * Information about errors during the Whois execution.
 */
public class WhoisErrorEvent extends java.util.EventObject {
 
  /**
   * For handler failures the wrapper passes the code from a ProtocolException built with -1.
   */
  public int errorCode = 0;
  public String description = null;

  /**
   * Creates a new WhoisErrorEvent.
   * 
   * @param source The source object for the event.
   */
  WhoisErrorEvent(Object source) {
    super(source);
  }
}
