/*
 * Carries a single SSL status message; built only within this package.
 */
package teltetix;

public class WebdavSSLStatusEvent extends java.util.EventObject {
  public String message;
  
  
  WebdavSSLStatusEvent(Object source) {
    super(source);
    
    message = null;
  }

}
