/*
 * Holds one cookie's name, value, expires, domain, path and secure attributes, which start null or
 * false.
 */
package teltetix;

import java.util.EventObject;

public class WebsocketSetCookieEvent extends EventObject {
  public String name = null;
  public String value = null;
  public String expires = null;
  public String domain = null;
  public String path = null;
  public boolean secure = false;
  
  WebsocketSetCookieEvent(Object source) {
    super(source);
  }
}
