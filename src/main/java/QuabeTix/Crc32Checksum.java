package QuabeTix;

/**
 * CRC-32 (the zip polynomial, reflected 0xEDB88320), one byte at a time.
 */
class Crc32Checksum {
	private static final int[] TABLE = new int[256];

	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			}
			TABLE[n] = c;
		}
	}

	/** The running value crc updated with the byte b (no pre- or post-inversion). */
	static int step(int crc, byte b) {
		return TABLE[(crc ^ b) & 0xFF] ^ (crc >>> 8);
	}
}
