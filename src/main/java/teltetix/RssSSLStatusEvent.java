package teltetix;

import java.util.EventObject;

/**
 * Event object carrying a single message string, null until set.
 */
public class RssSSLStatusEvent extends EventObject
{
  public String message = null;

  RssSSLStatusEvent(Object source)
  {
    super(source);
  }
}
