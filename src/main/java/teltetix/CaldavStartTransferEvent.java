/*
 * Event object holding one public direction field, initialized to zero here.
 */
package teltetix;

public class CaldavStartTransferEvent extends java.util.EventObject {

  public int direction;

  /* Generic constructor. */
  CaldavStartTransferEvent(Object source) {
    super(source);
    direction = 0;
  }

}
