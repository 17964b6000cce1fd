/*
 * Rc4Cipher2 applies the Arcfour keystream in place. setKey runs the key schedule, and consume
 * XORs each byte with the next keystream byte, so the same call both encrypts and decrypts.
 */
package QuabeTix;

/**
 * An implementation of the Arcfour cipher.
 */
public class Rc4Cipher2 extends ByteSink2 {

	private int[] sbox = new int[256];

	/**
	 * Holds the two keystream positions i and j between calls, so a long message can be split over
	 * several consume calls.
	 */
	private int[] indexes = new int[2];

	public Rc4Cipher2() {
		indexes[1] = 0;
		indexes[0] = 0;
	}

	public void setKey(byte[] key) {
		indexes[1] = 0;
		indexes[0] = 0;

		// A null or empty key only resets the positions and leaves sbox as it was.
		if ((key == null) || (key.length == 0)) {
			return;
		} else {
			int a;
			int i;

			int k = 0;

			for (i = 0; i < 256; ++i) {
				sbox[i] = i;
			}

			for (i = 0; i < 256; ++i) {
				// Adding the signed key byte and masking with 0xFF gives the same index as the
				// unsigned value, so a byte such as -1 acts as 255.
				k = (k + sbox[i] + key[i % key.length]) & 0xFF;
				a = sbox[i];
				sbox[i] = sbox[k];
				sbox[k] = a;
			}
		}
	}

	public void encrypt(byte[] data) {
		consume(data);
	}

	@Override
	public void consume(byte[] data) {
		if (data == null || data.length <= 0)
			return;

		int i = indexes[0];
		int j = indexes[1];

		for (int n = 0; n < data.length; n++) {
			i = (i + 1) & 0xFF;
			j = (j + sbox[i]) & 0xFF;
			int a = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = a;
			// Each output byte is the box entry at (sbox[i] + sbox[j]) mod 256, taken after the
			// swap.
			int b = sbox[(sbox[i] + sbox[j]) & 0xFF] & 0xFF;
			data[n] = (byte) (data[n] ^ b);
		}

		indexes[0] = i;
		indexes[1] = j;
	}
}
