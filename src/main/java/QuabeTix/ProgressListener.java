package QuabeTix;

/**
 * Receives the errors an XmlWriter reports while it writes; its owner implements it.
 */
public interface ProgressListener
{
  public void onError(int errorCode, String description);
}
