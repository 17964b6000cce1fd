package teltetix;

/**
 * Holds the transfer direction, bytesTransferred, percentDone and the transferred bytes in text.
 */
public class RestTransferEvent extends java.util.EventObject {

  public int direction = 0;

  public long bytesTransferred = 0;

  public int percentDone = 0;

  public byte[] text = null;

  RestTransferEvent(Object source) {
    super(source);
  }
}
