/*
 * Event object reporting transfer progress: direction, bytes transferred so far and percent done,
 * all starting at zero.
 */
package teltetix;

public class HtmlmailerTransferEvent extends java.util.EventObject {
  public int direction;

  public long bytesTransferred;

  public int percentDone;

  HtmlmailerTransferEvent( Object source )
  {
    super( source );
    direction = 0;
    bytesTransferred = 0;
    percentDone = 0;
  }

}
