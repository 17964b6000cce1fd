/*
 * Carries a status line's HTTP version, numeric code and description text.
 */
package teltetix;

public class WebdavStatusEvent extends java.util.EventObject {
  public String HTTPVersion;
  /**
   * Zero until set.
   */
  public int statusCode;
  public String description;
  
  
  WebdavStatusEvent(Object source) {
    super(source);
    
    HTTPVersion = null;
    statusCode = 0;
    description = null;
  }

}
