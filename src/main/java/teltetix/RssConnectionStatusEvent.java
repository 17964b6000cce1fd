/*
 * Event object holding a connection event name, status code and description.
 */
package teltetix;

import java.util.EventObject;

public class RssConnectionStatusEvent extends EventObject
{
  public String connectionEvent = null;

  public int statusCode = 0;

  public String description = null;

  RssConnectionStatusEvent(Object source)
  {
    super(source);
  }
}
