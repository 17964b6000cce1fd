package QuabeTix;

/**
 * Blowfish: keys of 32 to 448 bits in 8-bit steps over 64-bit blocks.
 */
public class BlowfishAlgorithm extends BlockCipherAlgorithm {
	public BlowfishAlgorithm() {
		decryptionKeySizes = new TagRange[] { new TagRange(32, 448, 8) };
		encryptionKeySizes = new TagRange[] { new TagRange(64, 64, 0) };
		keySize = 128;
		ivSize = 64;
		blockSize = 64;
	}

	@Override
	public CipherTransform createEncryptor(byte[] key, byte[] iv) throws ProtocolException {
		return new BlowfishCbcMode(key, iv, feedbackSize, rounds, blockSize);
	}

	@Override
	public CipherTransform createDecryptor(byte[] key, byte[] iv) throws ProtocolException {
		return new BlowfishCipher(key, iv, feedbackSize, rounds, blockSize);
	}
}
