package teltetix;

/**
 * Event carrying one SSL negotiation message.
 */
public class ImapSSLStatusEvent extends java.util.EventObject {
  /**
  * Information that is being returned by the SSL layer of the connection.
  */
  public String message;

  ImapSSLStatusEvent( Object source )
  {
    super( source );
    // Null until the firing code fills it in.
    message = null;
  }

}
