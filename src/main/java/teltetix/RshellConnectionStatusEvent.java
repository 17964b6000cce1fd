/*
 * Carries the event name, status code and message filled by Rshell.fireConnectionStatus.
 */
package teltetix;

import java.util.EventObject;

public class RshellConnectionStatusEvent extends EventObject
{
  public String connectionEvent = null;

  public int statusCode = 0;

  public String description = null;

  RshellConnectionStatusEvent(Object source)
  {
    super(source);
  }
}
