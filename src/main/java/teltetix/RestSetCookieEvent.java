package teltetix;

/**
 * Holds one cookie's name, value, expires text, domain, path and secure flag; the strings default
 * to null and the flag to false.
 */
public class RestSetCookieEvent extends java.util.EventObject {

  public String name = null;

  public String value = null;

  public String expires = null;

  public String domain = null;

  public String path = null;

  public boolean secure = false;

  RestSetCookieEvent(Object source) {
    super(source);
  }
}
