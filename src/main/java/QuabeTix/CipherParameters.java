/*
 * Sets a SpongeKeyStream to a bit length of 256, rateBytes of 168 (256 - 88) and rate of 128.
 */
package QuabeTix;

public class CipherParameters extends SpongeKeyStream {
	public CipherParameters() {
		bitLength = 256;
		rateBytes = 256 - 88;
		rate = 128;
	}
}
