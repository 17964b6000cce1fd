/*
 * Encrypts data with RC2 in CBC mode with PKCS5 padding through the JCA, using keyBits as
 * effective key bits and the given IV. It throws when FIPS mode is enabled.
 */
package QuabeTix;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Rc2Cipher2 {

	public static byte[] encrypt(byte[] data, byte[] key, byte[] IV, int keyBits)
			throws Exception {

		if (ProviderSettings.useFipsApi) {
			throw new ProtocolException("Symmetric algorithm \"" + "RC2" + "\" is not supported in FIPS compliance mode.");
		}

		SecretKeySpec k = new SecretKeySpec(key, "RC2");
		Cipher c = Cipher.getInstance("RC2/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, k, new RC2ParameterSpec(keyBits, IV));
		return c.doFinal(data);
	}
}
