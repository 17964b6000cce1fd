package teltetix;

/**
 * Event carrying the status code and description when a connection is made.
 */
public class OauthConnectedEvent extends java.util.EventObject {
  public int statusCode;

  public String description;

  OauthConnectedEvent( Object source )
  {
    super( source );
    statusCode = 0;
    // Null until the firing code fills it in.
    description = null;
  }

}
