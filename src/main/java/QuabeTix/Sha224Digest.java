/*
 * Binds the Hmac base to "SHA224". The no-argument form passes a null key.
 */
package QuabeTix;

public class Sha224Digest extends Hmac {
	public Sha224Digest() throws ProtocolException {
		this((byte[]) null);
	}

	public Sha224Digest(byte[] key) throws ProtocolException {
		super("SHA224", key);
	}
}
