package QuabeTix;

public class Sha224Digest extends Hmac {
	public Sha224Digest() throws CipherException {
		// A null key is passed straight to the base constructor.
		this((byte[]) null);
	}

	public Sha224Digest(byte[] key) throws CipherException {
		super("SHA224", key);
	}
}
