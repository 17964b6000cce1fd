package teltetix;

import java.util.EventObject;

/**
 * Fired once a transfer ends; direction is copied from the engine.
 */
public class HtmlmailerEndTransferEvent extends EventObject {

  /**
   * The direction of the transfer.
   */
  public int direction = 0;

  HtmlmailerEndTransferEvent(Object source) {
    super(source);
  }

}
