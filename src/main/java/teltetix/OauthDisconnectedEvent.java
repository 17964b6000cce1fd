package teltetix;

/**
 * Event carrying the status code and description when a connection is closed.
 */
public class OauthDisconnectedEvent extends java.util.EventObject {
  public int statusCode;

  public String description;

  OauthDisconnectedEvent( Object source )
  {
    super( source );
    statusCode = 0;
    // Null until the firing code fills it in.
    description = null;
  }

}
