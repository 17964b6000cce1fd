package teltetix;

/**
 * Event object marking the start of a transfer; only code in this package creates it.
 */
public class OauthStartTransferEvent extends java.util.EventObject {
  public int direction;

  OauthStartTransferEvent( Object source )
  {
    super( source );
    // Zero until the firing code sets the direction.
    direction = 0;
  }

}
