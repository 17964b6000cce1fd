/*
 * Event object holding a status code and a description string.
 */
package teltetix;

import java.util.EventObject;

public class RssDisconnectedEvent extends EventObject
{
  public int statusCode = 0;

  public String description = null;

  RssDisconnectedEvent(Object source)
  {
    super(source);
  }
}
