/*
 * Event object with public cookie attributes: name, value, expires, domain and path strings that
 * start null, and a secure flag that starts false.
 */
package teltetix;

public class CaldavSetCookieEvent extends java.util.EventObject {

  public String name;
  public String value;
  public String expires;
  public String domain;
  public String path;
  public boolean secure;

  /* Generic constructor. */
  CaldavSetCookieEvent(Object source) {
    super(source);
    name = null;
    value = null;
    expires = null;
    domain = null;
    path = null;
    secure = false;
  }

}
