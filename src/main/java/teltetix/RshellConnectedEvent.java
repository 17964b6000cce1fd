/*
 * Carries the status code and description that Rshell.fireConnected fills in.
 */
package teltetix;

import java.util.EventObject;

public class RshellConnectedEvent extends EventObject
{
  public int statusCode = 0;

  public String description = null;

  RshellConnectedEvent(Object source)
  {
    super(source);
  }
}
