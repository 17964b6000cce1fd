package QuabeTix;

/**
 * Keccak-based digest with a 256-bit output and a rate of 136.
 */
public class SHA3Digest extends KeccakDigest {

	public SHA3Digest() {
		super();

		this.digestLength = 256;
		// 136 is set as the rate here before reset() applies it.
		this.rateBytes = 136;

		reset();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Makes a fresh digest and copies the state into it, so the copy can be used apart from
		// the original.
		SHA3Digest digest = new SHA3Digest();
		copyTo(digest);
		return digest;
	}

}
