package teltetix;

/**
 * Transfer progress event; text holds the data chunk that goes with it.
 */
public class OauthTransferEvent extends java.util.EventObject {
  public int direction;

  public long bytesTransferred;

  public int percentDone;

  /**
  * A chunk of data retrieved or posted.
  */
  public byte[] text;

  OauthTransferEvent( Object source )
  {
    super( source );
    direction = 0;
    bytesTransferred = 0;
    percentDone = 0;
    // Null until the firing code attaches a chunk of data.
    text = null;
  }

}
