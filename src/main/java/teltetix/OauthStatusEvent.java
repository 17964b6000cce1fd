package teltetix;

/**
 * Event carrying the parsed status line: HTTP version, status code and description.
 */
public class OauthStatusEvent extends java.util.EventObject {
  public String HTTPVersion;

  public int statusCode;

  public String description;

  OauthStatusEvent( Object source )
  {
    super( source );
    HTTPVersion = null;
    statusCode = 0;
    // Null until the firing code fills it in.
    description = null;
  }

}
