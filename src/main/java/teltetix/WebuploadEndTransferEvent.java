package teltetix;

import java.util.EventObject;

/**
  WebuploadEndTransferEvent.
 */
public class WebuploadEndTransferEvent extends EventObject {

  /**
    The direction of the transfer.
  */
  public int direction;

  WebuploadEndTransferEvent(Object source) {
    // The direction starts at 0 and is set by fireEndTransfer before delivery.
    super(source);
    
    direction = 0;
  }
}
