package QuabeTix;

public class KeyedCipherSpec extends SymmetricAlgorithmBase {
	/**
	 * Initializes a new instance of the class.
	 */
	public KeyedCipherSpec() {
		decryptionKeySizes = new TagRange[] { new TagRange(128, 256, 128) };
		// Only one block size is allowed: 512 bits, that is 64 bytes.
		encryptionKeySizes = new TagRange[] { new TagRange(512, 512, 0) };

		ivSize = 512;
		blockSize = 512;

		keySize = 256;

		// saltLength and rounds are set here after the field initializers have run, so these
		// values replace the field defaults.
		saltLength = 20;
		rounds = 1;
	}

	@Override
	public void setIV(byte[] value) {
		// The IV is cloned, so later changes to the caller's array do not affect it. A null value
		// throws NullPointerException.
		iv = value.clone();
	}

	/**
	 * Performs the actual key generation.
	 */
	@Override
	public void generateKey() throws ProtocolException {
		// keySize is in bits. The default of 256 gives 32 random bytes.
		setKey(CryptoFactory.randomBytes(keySize / 8));
	}

	/**
	 * Performs the actual IV generation.
	 */
	@Override
	public void generateIV() throws ProtocolException {
		// The default block size of 512 bits gives a 64-byte IV.
		setIV(CryptoFactory.randomBytes(blockSize / 8));
	}

	/**
	 * Gets encryptor
	 */
	@Override
	public CipherTransform createEncryptor(byte[] key, byte[] iv)
			throws ProtocolException {
		return new PaddedBlockCipher(key, iv, feedbackSize, rounds, counter, saltLength,
				mode);
	}

	/**
	 * Gets decryptor
	 */
	@Override
	public CipherTransform createDecryptor(byte[] key, byte[] iv)
			throws ProtocolException {
		return new CipherStreamWrapper(key, iv, feedbackSize, rounds, counter, saltLength,
				mode);
	}

	protected long counter = 0;
	private int saltLength = 0;
	private int mode = 1;
}
