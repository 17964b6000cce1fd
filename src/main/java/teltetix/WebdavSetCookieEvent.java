/*
 * Carries one cookie's name, value, expiry, domain and path as strings, plus a secure flag.
 */
package teltetix;

public class WebdavSetCookieEvent extends java.util.EventObject {
  public String name;
  public String value;
  public String expires;
  public String domain;
  public String path;
  /**
   * Defaults to false until set.
   */
  public boolean secure;
  
  
  WebdavSetCookieEvent(Object source) {
    super(source);
    
    name = null;
    value = null;
    expires = null;
    domain = null;
    path = null;
    secure = false;
  }

}
