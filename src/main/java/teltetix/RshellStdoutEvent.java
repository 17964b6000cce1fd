package teltetix;

import java.util.EventObject;

/**
 * The event that fires when stdout from the remote host is received.
 */
public class RshellStdoutEvent extends EventObject
{
  /**
   * The stdout that was sent by the server.
   */
  public byte[] text = null;

  /**
   * Flag indicating the end of a line.
   */
  public boolean EOL = false;

  /**
   * Created only inside this package, by the component.
   */
  RshellStdoutEvent(Object source)
  {
    super(source);
  }
}
