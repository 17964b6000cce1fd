package teltetix;

import java.util.EventObject;

/**
 * Event object describing one cookie: name, value, expiry, domain and path strings, plus a secure
 * flag.
 */
public class RssSetCookieEvent extends EventObject
{
  public String name = null;

  public String value = null;

  public String expires = null;

  public String domain = null;

  public String path = null;

  public boolean secure = false;

  RssSetCookieEvent(Object source)
  {
    super(source);
  }
}
