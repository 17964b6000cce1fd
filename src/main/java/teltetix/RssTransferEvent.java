package teltetix;

import java.util.EventObject;

/**
 * Event object for transfer progress: direction, a long byte count, percent done and data bytes.
 */
public class RssTransferEvent extends EventObject
{
  public int direction = 0;

  public long bytesTransferred = 0;

  public int percentDone = 0;

  public byte[] text = null;

  RssTransferEvent(Object source)
  {
    super(source);
  }
}
