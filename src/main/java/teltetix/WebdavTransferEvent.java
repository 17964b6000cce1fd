/*
 * Reports transfer progress: direction, a long byte count, percent done and a byte array.
 */
package teltetix;

public class WebdavTransferEvent extends java.util.EventObject {
  public int direction;
  public long bytesTransferred;
  public int percentDone;
  public byte[] text;
  
  
  WebdavTransferEvent(Object source) {
    super(source);
    
    direction = 0;
    bytesTransferred = 0L;
    percentDone = 0;
    text = null;
  }

}
