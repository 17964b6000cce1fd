/*
 * Runs a three-key encrypt-decrypt-encrypt cycle over a single 8-byte block. Both methods unpack
 * the block into two little-endian ints, pass them through three DesKeySchedule half-rounds and
 * write the result back over the same bytes.
 */
package QuabeTix;

public class BlockCipher64 extends AesCipher {
	// Encrypt-decrypt-encrypt over one 8-byte block, in place, little-endian words.
	static void encryptBlock(byte[] text, int[] key1, int[] key2, int[] key3) {
		int[] halves = new int[2];

		int pos = 0;
		for (int i = 0; i < 2; ++i) {
			// The masks cut off sign extension from Java's signed bytes, so byte 0x80 shifted by 8
			// gives 0x8000, not 0xFFFF8000. Bytes 01 02 03 04 become 0x04030201.
			halves[i] = text[pos] & 255 | (text[pos + 1] << 8) & '\uff00' | (text[pos + 2] << 16) & 16711680 | (text[pos + 3] << 24) & -16777216;
			pos += 4;
		}

		// All three stages transform the same halves array in turn, so each stage's output feeds
		// the next.
		DesKeySchedule.encryptHalf(halves, key1);
		DesKeySchedule.decryptHalf(halves, key2);
		DesKeySchedule.encryptHalf(halves, key3);

		for (int j = 0; j < 2; ++j) {
			// Writes the words back low byte first, so only text[0..7] is overwritten and text
			// needs at least 8 bytes.
			text[j * 4] = (byte) halves[j];
			text[j * 4 + 1] = (byte) (halves[j] >>> 8);
			text[j * 4 + 2] = (byte) (halves[j] >>> 16);
			text[j * 4 + 3] = (byte) (halves[j] >>> 24);
		}

	}

	// Inverse of encryptBlock: decrypt-encrypt-decrypt with the keys in reverse order.
	static void decryptBlock(byte[] text, int[] key1, int[] key2, int[] key3) {
		int[] halves = new int[2];

		int pos = 0;
		for (int i = 0; i < 2; ++i) {
			halves[i] = text[pos] & 255 | (text[pos + 1] << 8) & '\uff00' | (text[pos + 2] << 16) & 16711680 | (text[pos + 3] << 24) & -16777216;
			pos += 4;
		}

		// Keys are applied in reverse order, and each stage is the opposite of its encryptBlock
		// counterpart, so this undoes encryptBlock.
		DesKeySchedule.decryptHalf(halves, key3);
		DesKeySchedule.encryptHalf(halves, key2);
		DesKeySchedule.decryptHalf(halves, key1);

		for (int j = 0; j < 2; ++j) {
			text[j * 4] = (byte) halves[j];
			text[j * 4 + 1] = (byte) (halves[j] >>> 8);
			text[j * 4 + 2] = (byte) (halves[j] >>> 16);
			text[j * 4 + 3] = (byte) (halves[j] >>> 24);
		}

	}
}
