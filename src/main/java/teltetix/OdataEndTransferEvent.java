package teltetix;

/**
 * Fields of the EndTransfer event of the Odata component, filled in before the listener is called.
 */
public class OdataEndTransferEvent extends java.util.EventObject {

  public int direction;

  OdataEndTransferEvent(Object source) {
    super(source);
    direction = 0;
  }
}
