package teltetix;

/**
 * Fired once for each cookie received from the server.
 * 
 * The <i>name</i> and <i>value</i> contain the name/value pair for this cookie. The <i>domain</i> and <i>path</i> 
 * parameters contain the domain and path for this cookie, respectively.
 */
public class WebuploadSetCookieEvent extends java.util.EventObject {
 
  /**
   * Each cookie attribute stays null or false when the component leaves it unset, so handlers
   * should allow for missing values.
   */
  public String name = null;
  public String value = null;
  public String expires = null;
  public String domain = null;
  public String path = null;
  public boolean secure = false;

  /**
   * Creates a new WebuploadSetCookieEvent.
   * 
   * @param source The source object for the event.
   */
  WebuploadSetCookieEvent(Object source) {
    super(source);
  }
}
