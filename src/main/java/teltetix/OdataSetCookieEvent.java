package teltetix;

/**
 * Fields of the SetCookie event of the Odata component, filled in before the listener is called.
 */
public class OdataSetCookieEvent extends java.util.EventObject {

  public String name;
  public String value;
  public String expires;
  public String domain;
  public String path;
  public boolean secure;

  OdataSetCookieEvent(Object source) {
    super(source);
    name = null;
    value = null;
    expires = null;
    domain = null;
    path = null;
    secure = false;
  }
}
