package teltetix;

import java.util.EventObject;

/**
 * This event is fired if a 3xx code is returned by the server.
 *
 *<p>The Location parameter shows the target of the redirection.  The Accept parameter controls whether or not the redirection should be accepted.</p>
 */
public class RssRedirectEvent extends EventObject
{
  /**
   * The page or location to which the user is being redirected.
   */
  public String location = null;

  /**
   * Determines whether or not the redirection should be accepted.
   */
  public boolean accept = false;

  /**
   * accept starts false, so the redirect is not taken unless the handler sets it to true.
   */
  RssRedirectEvent(Object source)
  {
    super(source);
  }
}
