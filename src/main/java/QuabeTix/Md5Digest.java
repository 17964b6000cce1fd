package QuabeTix;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 (RFC 1321), computed by the platform's MessageDigest.
 */
public class Md5Digest extends DigestBase {
  private MessageDigest md;

  public Md5Digest() {
    this.digestLength = 128;
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new ProtocolException(e, 0, "MD5 is not available.");
    }
  }

  @Override
  public void reset() {
    md.reset();
  }

  @Override
  protected void update(byte[] data, int offset, int length) {
    if (data == null) {
      throw new NullParameterException("data");
    }
    md.update(data, offset, length);
  }

  @Override
  protected byte[] finish() {
    this.digest = md.digest();
    return this.digest;
  }
}
