/*
 * Filled by Rshell.fireStderr with the received bytes and end-of-line flag.
 */
package teltetix;

import java.util.EventObject;

public class RshellStderrEvent extends EventObject
{
  public byte[] text = null;

  public boolean EOL = false;

  RshellStderrEvent(Object source)
  {
    super(source);
  }
}
