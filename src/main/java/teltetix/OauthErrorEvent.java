package teltetix;

/**
 * Error event carrying a numeric code and a text description.
 */
public class OauthErrorEvent extends java.util.EventObject {
  public int errorCode;

  public String description;

  OauthErrorEvent( Object source )
  {
    super( source );
    errorCode = 0;
    // Null until the firing code fills it in.
    description = null;
  }

}
