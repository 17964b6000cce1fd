package teltetix;

import java.util.EventObject;

/*
 * SoapTransferEvent to the caller
 */

public class SoapTransferEvent extends EventObject {
  /** Indicates the direction for the transfer. */
  public int direction = 0;

  /** Holds the number of bytes transferred so far. */
  public long bytesTransferred = 0;

  /** Holds the percent of the transfer completed. */
  public int percentDone = 0;

  /**
   * Package-private; the progress fields are set after construction.
   */
  SoapTransferEvent(Object source) {
    super(source);
  }
}
