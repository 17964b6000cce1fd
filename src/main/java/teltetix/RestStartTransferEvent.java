package teltetix;

/**
 * Holds an integer direction for the startTransfer callback, which defaults to 0.
 */
public class RestStartTransferEvent extends java.util.EventObject {

  public int direction = 0;

  RestStartTransferEvent(Object source) {
    super(source);
  }
}
