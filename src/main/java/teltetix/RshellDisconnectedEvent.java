/*
 * Carries the status code and message filled in by Rshell.fireDisconnected.
 */
package teltetix;

import java.util.EventObject;

public class RshellDisconnectedEvent extends EventObject
{
  public int statusCode = 0;

  public String description = null;

  RshellDisconnectedEvent(Object source)
  {
    super(source);
  }
}
