/*
 * Wraps one Cookie handle: name and value can be read and set, while domain, expiration, path and
 * secure are only read here. clone returns a wrapper over a clone of the handle.
 */
package teltetix;

import QuabeTix.Cookie;
import QuabeTix.ProtocolException;

public class HTTPCookie implements Cloneable {

  private Cookie cookieHandle = null;

  public HTTPCookie(){
    cookieHandle = new Cookie();
  }

  /**
   * The given handle is kept, not copied, so this wrapper and its source share one Cookie.
   */
  HTTPCookie(Cookie cookie_handle){
    cookieHandle = cookie_handle;
  }

  public HTTPCookie(String name, String value){
    cookieHandle = new Cookie(name, value);
  }

  Cookie getCookieHandle(){
    return cookieHandle;
  }

  public String getDomain(){
    return cookieHandle.getDomain();
  }

  public String getExpiration(){
    return cookieHandle.getExpiration();
  }

  public String getName(){
    return cookieHandle.getName();
  }

  /**
   * Protocol errors from the handle are rethrown as TelteTixException.
   */
  public void setName(String newName) throws TelteTixException {
    try {cookieHandle.setName(newName);}
    catch (ProtocolException ex) {throw new TelteTixException(ex);}
  }

  public String getPath(){
    return cookieHandle.getPath();
  }

  public boolean getSecure(){
    return cookieHandle.getSecure();
  }

  public String getValue(){
    return cookieHandle.getValue();
  }

  public void setValue(String newValue) throws TelteTixException {
    // The value goes to the handle unchanged; the handle decides whether to accept it, and a
    // rejection reaches the caller as TelteTixException.
    try {cookieHandle.setValue(newValue);}
    catch (ProtocolException ex) {throw new TelteTixException(ex);}
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return new HTTPCookie((Cookie) cookieHandle.clone());
  }

}
