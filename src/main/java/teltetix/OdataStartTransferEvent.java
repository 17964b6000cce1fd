package teltetix;

/**
 * Fields of the StartTransfer event of the Odata component, filled in before the listener is called.
 */
public class OdataStartTransferEvent extends java.util.EventObject {

  public int direction;

  OdataStartTransferEvent(Object source) {
    super(source);
    direction = 0;
  }
}
