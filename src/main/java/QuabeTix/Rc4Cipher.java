/*
 * Encrypts and decrypts whole buffers with RC4 through the standard javax.crypto Cipher API. Each
 * call creates a new cipher, so no key stream state carries over between calls. Both methods throw
 * when ProviderSettings.useFipsApi is set.
 */
package QuabeTix;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Rc4Cipher {
  public static byte[] encrypt(final byte[] data, final byte[] key) throws Exception {

    if (ProviderSettings.useFipsApi) {
      throw new ProtocolException("Symmetric algorithm \"RC4\" is not supported in FIPS compliance mode.");
    }

    SecretKeySpec rc4Key = new SecretKeySpec(key, "RC4");
    Cipher rc4Cipher = Cipher.getInstance("RC4");

    rc4Cipher.init(Cipher.ENCRYPT_MODE, rc4Key);
    // RC4 is a stream cipher, so the result is as long as the input.
    return rc4Cipher.doFinal(data);
  }

  public static byte[] decrypt(final byte[] data, final byte[] key) throws Exception {

    if (ProviderSettings.useFipsApi) {
      throw new ProtocolException("Symmetric algorithm \"RC4\" is not supported in FIPS compliance mode.");
    }

    SecretKeySpec rc4Key = new SecretKeySpec(key, "RC4");
    Cipher rc4Cipher = Cipher.getInstance("RC4");

    rc4Cipher.init(Cipher.DECRYPT_MODE, rc4Key);
    return rc4Cipher.doFinal(data);
  }
}
