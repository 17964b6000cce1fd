/*
 * Event object reporting direction, bytes transferred, percent done and a text byte array, all
 * starting at zero or null.
 */
package teltetix;

public class CaldavTransferEvent extends java.util.EventObject {

  public int direction;
  public long bytesTransferred;
  public int percentDone;
  public byte[] text;

  /* Generic constructor. */
  CaldavTransferEvent(Object source) {
    super(source);
    direction = 0;
    bytesTransferred = 0;
    percentDone = 0;
    text = null;
  }

}
