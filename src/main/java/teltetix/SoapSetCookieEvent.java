package teltetix;

import java.util.EventObject;

/*
 * SoapSetCookieEvent to the caller
 */

public class SoapSetCookieEvent extends EventObject {
  /** Name of this cookie. */
  public String name = null;

  /** Value of this cookie. */
  public String value = null;

  /** Expiration date of this cookie. */
  public String expires = null;

  /** Domain of this cookie. */
  public String domain = null;

  /** Path for which this cookie is valid. */
  public String path = null;

  /** Flag indicating whether the cookie is for SSL use only. */
  public boolean secure = false;

  /**
   * Package-private; the cookie fields are set after construction.
   */
  SoapSetCookieEvent(Object source) {
    super(source);
  }
}
