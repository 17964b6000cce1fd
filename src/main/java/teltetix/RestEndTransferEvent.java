package teltetix;

/**
 * Holds an integer direction for the endTransfer callback, which defaults to 0.
 */
public class RestEndTransferEvent extends java.util.EventObject {

  public int direction = 0;

  RestEndTransferEvent(Object source) {
    super(source);
  }
}
