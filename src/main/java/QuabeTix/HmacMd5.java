package QuabeTix;

/**
 * HMAC with MD5; its digest comes from CryptoFactory.
 */
class HmacMd5 extends Hmac
{
  public HmacMd5(byte[] key)
    throws CipherException
  {
    super("MD5", key);
  }
  
  @Override
  protected DigestBase createDigest(String name) throws CipherException {
    return CryptoFactory.getDigest(name);
  }
}
