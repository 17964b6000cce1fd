package teltetix;

import java.util.EventObject;

/**
 * Describes one cookie the server asked to set; all fields are filled in after construction.
 */
public class WebformSetCookieEvent extends EventObject {
  // The name of the cookie.
  public String name = null;
  // The value of the cookie.
  public String value = null;
  // The date of expiration of the cookie.
  public String expires = null;
  // The domain of the cookie.
  public String domain = null;
  // The path for the cookie.
  public String path = null;
  // The secure usage of the cookie.
  public boolean secure = false;

  WebformSetCookieEvent(Object source) {
	  super(source);
  }
}
