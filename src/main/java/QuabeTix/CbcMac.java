package QuabeTix;

/**
 * CBC-MAC over the given block algorithm with a zero IV; input that does not fill the last block
 * is padded with zeros when the MAC is finished.
 */
class CbcMac {
	private final int blockLength;
	private final int[] roundKeys = new int[64];
	private final int rounds;
	private byte[] state;
	private byte[] pending;
	private int pendingLength;

	CbcMac(SymmetricAlgorithm cipher, byte[] key) {
		this.blockLength = cipher.getBlockSize() / 8;
		this.rounds = BlockCipherCore.expandKey(key, 0, key.length, roundKeys, new int[64]);
		init();
	}

	void init() {
		state = new byte[blockLength];
		pending = new byte[blockLength];
		pendingLength = 0;
	}

	void update(byte b) {
		pending[pendingLength++] = b;
		if (pendingLength == blockLength) {
			for (int i = 0; i < blockLength; i++) state[i] ^= pending[i];
			BlockCipherCore.encryptBlock(state, roundKeys, rounds);
			pendingLength = 0;
		}
	}

	void update(byte[] data, int offset, int length) {
		for (int i = 0; i < length; i++) update(data[offset + i]);
	}

	/** Feeds length bytes; the output arguments are not written. */
	void processBlock(byte[] data, int offset, int length, byte[] out, int outOffset) {
		update(data, offset, length);
	}

	byte[] finish() {
		if (pendingLength > 0) {
			while (pendingLength > 0) update((byte) 0);
		}
		byte[] mac = state.clone();
		init();
		return mac;
	}
}
