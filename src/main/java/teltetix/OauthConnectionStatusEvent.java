package teltetix;

/**
 * Connection status event: an event name plus a status code and description.
 */
public class OauthConnectionStatusEvent extends java.util.EventObject {
  public String connectionEvent;

  public int statusCode;

  public String description;

  /**
   * Only code in this package creates it; every field starts at zero or null.
   */
  OauthConnectionStatusEvent( Object source )
  {
    super( source );
    connectionEvent = null;
    statusCode = 0;
    description = null;
  }

}
