/*
 * Computes HMAC values with the SHA-384 hash, keyed by the given bytes or, through the no-argument
 * constructor, by null.
 */
package QuabeTix;

/**
 * HMAC using SHA-384.
 */
public class Sha384Digest extends Hmac {

  public Sha384Digest() throws ProtocolException {
    this(null);
  }

  public Sha384Digest(byte[] key) throws ProtocolException {
    super("SHA384", key);
  }

}
