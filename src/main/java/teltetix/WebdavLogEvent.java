/*
 * Carries a log entry's level, message and type; only this package constructs it.
 */
package teltetix;

public class WebdavLogEvent extends java.util.EventObject {
  public int logLevel;
  public String message;
  public String logType;
  
  
  WebdavLogEvent(Object source) {
    super(source);
    
    logLevel = 0;
    message = null;
    logType = null;
  }

}
