package QuabeTix;

/**
 * MD2 (RFC 1319), computed by the platform's MessageDigest through DigestAlgorithm.
 */
public class Md2Digest extends DigestAlgorithm {
  public Md2Digest() {
    super("MD2", null);
    this.digestLength = 128;
  }
}
