package teltetix;

/**
 * Fired repeatedly during the transfer of data.
 */
public class WebuploadTransferEvent extends java.util.EventObject {
 
  /**
   * text may stay null; bytesTransferred is a long so large transfers don't overflow an int.
   */
  public int direction = 0;
  public long bytesTransferred = 0;
  public int percentDone = 0;
  public byte[] text = null;

  /**
   * Creates a new WebuploadTransferEvent.
   * 
   * @param source The source object for the event.
   */
  WebuploadTransferEvent(Object source) {
    super(source);
  }
}
