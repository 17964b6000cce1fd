package teltetix;

import java.util.EventObject;

/**
 * This event is fired immediately after a connection completes (or fails).
 *
 *<p>This event is fired when a connection to the server has been established, or a connection attempt has failed.</p>
 */
public class RssConnectedEvent extends EventObject
{
  /**
   * The status code indicating the state of the event.
   */
  public int statusCode = 0;

  /**
   * The human-readable message describing the event.
   */
  public String description = null;

  /**
   * Created only inside this package; handlers read the public fields.
   */
  RssConnectedEvent(Object source)
  {
    super(source);
  }
}
