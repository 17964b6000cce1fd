package QuabeTix;

/**
 * Keyed SHA1 through Hmac; a null key gives a plain digest instance.
 */
public class Sha1Digest2 extends Hmac
{
  /**
   * Creates a SHA1 instance without a key.
   */
  public Sha1Digest2() throws ProtocolException
  {
    this(null);
  }

  /**
   * Creates a SHA1 instance with the given key.
   */
  public Sha1Digest2(byte[] key) throws ProtocolException
  {
    super("SHA1", key);
  }
}
