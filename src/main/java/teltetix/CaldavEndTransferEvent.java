/*
 * Event object holding one public direction field, which starts at zero.
 */
package teltetix;

public class CaldavEndTransferEvent extends java.util.EventObject {

  public int direction;

  /* Generic constructor. */
  CaldavEndTransferEvent(Object source) {
    super(source);
    direction = 0;
  }

}
