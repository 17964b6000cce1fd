package QuabeTix;

/**
 * Base of the DES-family algorithms: random key and IV of the current sizes, and the DES key
 * parity (each key byte gets odd parity in its low bit).
 */
public abstract class BlockCipherAlgorithm extends SymmetricAlgorithmBase {

	@Override
	public void generateKey() throws ProtocolException {
		setKey(CryptoFactory.randomBytes(keySize / 8));
	}

	@Override
	public void generateIV() throws ProtocolException {
		setIV(CryptoFactory.randomBytes(blockSize / 8));
	}

	/** Sets odd parity on the 8 key bytes at offset. */
	protected static void adjustKeyPart(byte[] key, int offset) {
		for (int i = offset; i < offset + 8; i++) {
			int b = key[i] & 0xFE;
			key[i] = (byte) (b | ((Integer.bitCount(b) & 1) ^ 1));
		}
	}
}
