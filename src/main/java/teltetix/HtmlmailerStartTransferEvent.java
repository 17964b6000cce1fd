/*
 * Event object for the start of a transfer, holding only its direction, initially zero.
 */
package teltetix;

public class HtmlmailerStartTransferEvent extends java.util.EventObject {
  public int direction;

  HtmlmailerStartTransferEvent( Object source )
  {
    super( source );
    direction = 0;
  }

}
