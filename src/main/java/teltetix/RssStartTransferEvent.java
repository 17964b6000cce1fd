package teltetix;

import java.util.EventObject;

/**
 * Event object with a single integer direction field, zero until set.
 */
public class RssStartTransferEvent extends EventObject
{
  public int direction = 0;

  RssStartTransferEvent(Object source)
  {
    super(source);
  }
}
