/*
 * HMAC over the MD5 digest, whose digest objects come from CryptoFactory.createHash; the
 * no-argument constructor passes a null key to the superclass.
 */
package QuabeTix;

public class HmacMd5 extends Hmac
{
  public HmacMd5() throws ProtocolException {
    this(null);
  }

  public HmacMd5(byte[] key)
    throws ProtocolException
  {
    super("MD5", key);
  }
  
  @Override
  protected DigestBase createDigest(String name) throws ProtocolException {
    return CryptoFactory.createHash(name);
  }
}
