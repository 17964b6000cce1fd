package teltetix;

/**
 * Event carrying one cookie received from the server, with its attributes as plain strings.
 */
public class OauthSetCookieEvent extends java.util.EventObject {
  /**
  * The cookie's name.
   */
  public String name;

  /**
  * The cookie's value.
   */
  public String value;

  /**
  * The cookie's expiration date.
   */
  public String expires;

  /**
  * The cookie's domain.
   */
  public String domain;

  /**
  * The cookie's path.
   */
  public String path;

  /**
  * Whether the cookie should always go through a secure channel.
   */
  public boolean secure;

  /**
   * Only code in this package creates it; all fields start null or false.
   */
  OauthSetCookieEvent( Object source )
  {
    super( source );
    name = null;
    value = null;
    // The expiry is kept as a string and never parsed here.
    expires = null;
    domain = null;
    path = null;
    // False until the firing code sets it from the cookie.
    secure = false;
  }

}
