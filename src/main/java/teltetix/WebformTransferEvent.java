package teltetix;

import java.util.EventObject;

/**
 * Raised as data moves; text holds only the last portion read, not the whole body.
 */
public class WebformTransferEvent extends EventObject {
  // The direction of the transfer.
  public int direction = 0;
  // The total number of bytes transferred.
  public long bytesTransferred = 0;
  // The percentage of the file that has been sent.
  public int percentDone = 0;
  // The contents of the last portion read.
  public byte[] text = null;

  WebformTransferEvent(Object source) {
	  super(source);
  }
}
