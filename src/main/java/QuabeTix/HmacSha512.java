package QuabeTix;

/**
 * HMAC using SHA-512.
 */
public class HmacSha512 extends Hmac {

  public HmacSha512() throws ProtocolException {
    this(null);
  }

  public HmacSha512(byte[] key) throws ProtocolException {
    super("SHA512", key);
  }

}
