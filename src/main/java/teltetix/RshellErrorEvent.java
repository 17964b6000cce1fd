/*
 * Error code and text, also built when another Rshell handler throws.
 */
package teltetix;

import java.util.EventObject;

public class RshellErrorEvent extends EventObject
{
  public int errorCode = 0;

  public String description = null;

  RshellErrorEvent(Object source)
  {
    super(source);
  }
}
