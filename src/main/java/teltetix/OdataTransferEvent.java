package teltetix;

/**
 * Fields of the Transfer event of the Odata component, filled in before the listener is called.
 */
public class OdataTransferEvent extends java.util.EventObject {

  public int direction;
  public long bytesTransferred;
  public int percentDone;
  public byte[] text;

  OdataTransferEvent(Object source) {
    super(source);
    direction = 0;
    bytesTransferred = 0;
    percentDone = 0;
    text = null;
  }
}
