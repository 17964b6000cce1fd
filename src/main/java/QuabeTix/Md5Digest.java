package QuabeTix;

/**
 * MD5 (RFC 1321), computed by the platform's MessageDigest through DigestAlgorithm.
 */
public class Md5Digest extends DigestAlgorithm {
  public Md5Digest() {
    super("MD5", null);
  }
}
