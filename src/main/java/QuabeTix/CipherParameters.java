package QuabeTix;

public class CipherParameters extends SpongeKeyStream {
	public CipherParameters() {
		bitLength = 256;
		capacity = 256 - 88;
		rate = 128;
	}
}
