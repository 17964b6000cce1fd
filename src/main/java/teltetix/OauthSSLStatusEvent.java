package teltetix;

/**
 * Event carrying one SSL negotiation message.
 */
public class OauthSSLStatusEvent extends java.util.EventObject {
  /**
  * Informational message describing a step in the SSL negotiation process.
   */
  public String message;

  OauthSSLStatusEvent( Object source )
  {
    super( source );
    // Null until the firing code fills it in.
    message = null;
  }

}
