package teltetix;

import java.util.EventObject;

/**
 * This event is fired when a status line is received from the server.
 */
public class RssStatusEvent extends EventObject
{
  /**
   * The HTTP version as determined from the server's response.
   */
  public String HTTPVersion = null;

  /**
   * The status code as received from the server.
   */
  public int statusCode = 0;

  /**
   * The human readable description of the status messages.  See StatusCode for more information.
   */
  public String description = null;

  /**
   * Created only inside this package; fields keep defaults until set.
   */
  RssStatusEvent(Object source)
  {
    super(source);
  }
}
