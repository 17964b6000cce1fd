package teltetix;

/**
 * Idle notice event; the listener may set cancel to end the idle session.
 */
public class ImapIdleInfoEvent extends java.util.EventObject {
  /**
  * The server's message.
   */
  public String message;

  /**
  * Setting this to True will cancel the idle session.
   */
  public boolean cancel;

  ImapIdleInfoEvent( Object source )
  {
    super( source );
    message = null;
    // The idle session continues unless the listener sets cancel to true.
    cancel = false;
  }

}
