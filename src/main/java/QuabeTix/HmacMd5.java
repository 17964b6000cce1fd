package QuabeTix;

/**
 * HMAC with MD5; its digest comes from CryptoFactory.
 */
class HmacMd5 extends Hmac
{
  public HmacMd5(byte[] key)
    throws ProtocolException
  {
    super("MD5", key);
  }
  
  @Override
  protected DigestBase createDigest(String name) throws ProtocolException {
    return CryptoFactory.getDigest(name);
  }
}
