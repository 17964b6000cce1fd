/*
 * Signals a transfer start, carrying only an int direction.
 */
package teltetix;

public class WebdavStartTransferEvent extends java.util.EventObject {
  public int direction;
  
  
  WebdavStartTransferEvent(Object source) {
    super(source);
    
    direction = 0;
  }

}
