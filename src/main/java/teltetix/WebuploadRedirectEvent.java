package teltetix;

/**
 * Fired upon encountering a redirect.
 */
public class WebuploadRedirectEvent extends java.util.EventObject {
 
  /**
   * accept starts false, so the redirect is declined unless a handler sets it to true.
   */
  public String location = null;
  public boolean accept = false;

  /**
   * Creates a new WebuploadRedirectEvent.
   * 
   * @param source The source object for the event.
   */
  WebuploadRedirectEvent(Object source) {
    super(source);
  }
}
