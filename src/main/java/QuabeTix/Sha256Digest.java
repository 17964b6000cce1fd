package QuabeTix;

public class Sha256Digest extends Hmac {

  public Sha256Digest() throws CryptoException {
    this(null);
  }

  public Sha256Digest(byte[] key) throws CryptoException {
    super("SHA256", key);
  }

}
