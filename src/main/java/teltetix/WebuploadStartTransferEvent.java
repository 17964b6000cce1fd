package teltetix;

/**
 * Fired when the transfer begins.
 */
public class WebuploadStartTransferEvent extends java.util.EventObject {
 
  /**
   * Defaults to 0 until the component sets the transfer direction.
   */
  public int direction = 0;

  /**
   * Creates a new WebuploadStartTransferEvent.
   * 
   * @param source The source object for the event.
   */
  WebuploadStartTransferEvent(Object source) {
    super(source);
  }
}
