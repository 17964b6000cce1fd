/*
 * Carries a redirect location and a public accept flag, which starts false.
 */
package teltetix;

public class WebdavRedirectEvent extends java.util.EventObject {
  public String location;
  public boolean accept;
  
  
  WebdavRedirectEvent(Object source) {
    super(source);
    
    location = null;
    accept = false;
  }

}
