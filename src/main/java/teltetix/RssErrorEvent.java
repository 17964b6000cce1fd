package teltetix;

import java.util.EventObject;

/**
 * Event object holding an integer error code and a description string.
 */
public class RssErrorEvent extends EventObject
{
  public int errorCode = 0;

  public String description = null;

  RssErrorEvent(Object source)
  {
    super(source);
  }
}
