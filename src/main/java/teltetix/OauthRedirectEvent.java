package teltetix;

/**
 * Redirect event; the listener changes accept to decide whether the redirect is followed.
 */
public class OauthRedirectEvent extends java.util.EventObject {
  /**
  * URL returned by the server. 
  */
  public String location;

  /**
  * Whether the component should accept this URL as a redirect.
   */
  public boolean accept;

  OauthRedirectEvent( Object source )
  {
    super( source );
    location = null;
    // A redirect is declined unless the listener sets accept to true.
    accept = false;
  }

}
