/*
 * Computes digests through CryptoFactory. hash upper-cases the algorithm name, returns null for a
 * null or empty name, and refuses names starting with MD in FIPS mode; sha1 turns any failure into
 * an empty array.
 */
package QuabeTix;

public class HashUtil {

	public static byte[] sha1(byte[] data) {
		byte[] retVal = new byte[0];
		try {
			retVal = hash("sha1", data);
		} catch (Exception e) {
			// an empty hash is returned on failure
		}
		return retVal;
	}

	public static byte[] hash(String algorithm, byte[] data) throws ProtocolException {

		if (algorithm == null || algorithm.length() <= 0) {
			return null;
		}
		String a = algorithm.toUpperCase();
		if (ProviderSettings.useFipsApi && a.startsWith("MD")) {
			throw new ProtocolException("Hash algorithm \"" + a
					+ "\" is not supported in FIPS compliance mode.");
		}
		return CryptoFactory.hash(a, data);
	}
}
