/*
 * Holds one transfer progress report: direction, bytes transferred, percent done and a text, all
 * zero or null when constructed.
 */
package teltetix;

public class ImapTransferEvent extends java.util.EventObject
{
  public int direction;  
  public long bytesTransferred;  
  public int percentDone;  
  public String text;  

  ImapTransferEvent(Object src)
  {
    super(src);

    this.direction = 0;
    this.bytesTransferred = 0;
    this.percentDone = 0;
    this.text = null;

  }
}
