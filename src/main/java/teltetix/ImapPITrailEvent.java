package teltetix;

/**
 * Protocol trace event: one line sent to or received from the server, with its direction.
 */
public class ImapPITrailEvent extends java.util.EventObject {
  /**
  * The direction of the message, whether it was received from or sent to the server.
  */
  public int direction;

  /**
  * The message that was received from or sent to the server.
   */
  public String message;

  ImapPITrailEvent( Object source )
  {
    super( source );
    direction = 0;
    // Null until the firing code fills it in.
    message = null;
  }

}
