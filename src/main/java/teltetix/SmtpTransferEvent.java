package teltetix;

import java.util.EventObject;

/*
 * SmtpTransferEvent to the caller
 */

public class SmtpTransferEvent extends EventObject {
  /** The direction for the transfer. */
  public int direction = 0;

  /** The number of bytes transferred so far. */
  public long bytesTransferred = 0;

  /** The percentage of the transfer completed. */
  public int percentDone = 0;

  /**
   * Package-private; the progress fields are set after construction, before delivery.
   */
  SmtpTransferEvent(Object source) {
    super(source);
  }
}
