package teltetix;

/**
 * Event object marking the end of a transfer; only code in this package creates it.
 */
public class OauthEndTransferEvent extends java.util.EventObject {
  public int direction;

  OauthEndTransferEvent( Object source )
  {
    super( source );
    // Zero until the firing code sets the direction.
    direction = 0;
  }

}
