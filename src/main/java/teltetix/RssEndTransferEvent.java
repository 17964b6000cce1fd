package teltetix;

import java.util.EventObject;

/**
 * Event object with a single integer direction field, zero until set.
 */
public class RssEndTransferEvent extends EventObject
{
  public int direction = 0;

  RssEndTransferEvent(Object source)
  {
    super(source);
  }
}
