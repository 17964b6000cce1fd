/*
 * An Hmac set up with the "SHA256" algorithm and an optional key.
 */
package QuabeTix;

public class Sha256Digest extends Hmac {

  public Sha256Digest() throws ProtocolException {
    this(null);
  }

  public Sha256Digest(byte[] key) throws ProtocolException {
    super("SHA256", key);
  }

}
