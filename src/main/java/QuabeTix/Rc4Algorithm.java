/*
 * Sets 64-bit iv and block sizes, a 128-bit default key and one round. The decryption key range
 * depends on ProviderSettings.allowWeakKeyLengths. generateKey and generateIV draw keySize / 8 and
 * ivSize / 8 random bytes, 16 and 8 by default. Both factories throw unless
 * ProviderSettings.allowWeakAlgorithms is set; encryption returns a DesCbcCipher and decryption a
 * KeyedCipherStream, each built from key, iv, the inherited feedbackSize and rounds.
 */
package QuabeTix;

public class Rc4Algorithm extends SymmetricAlgorithmBase{

	public Rc4Algorithm() {
		decryptionKeySizes = new TagRange[] { new TagRange(
				ProviderSettings.allowWeakKeyLengths ? 8 : 112, 2048, 8) };
		encryptionKeySizes = new TagRange[] { new TagRange(8, 2048, 8) };
		ivSize = 64;
		blockSize = 64;
		keySize = 128;
		rounds = 1;
	}

	@Override
	public void generateKey() throws ProtocolException {
		setKey(CryptoFactory.randomBytes(keySize / 8));
	}

	@Override
	public void generateIV() throws ProtocolException {
		setIV(CryptoFactory.randomBytes(ivSize / 8));
	}

	@Override
	public CipherTransform createEncryptor(byte[] key, byte[] iv)
			throws ProtocolException {
		if (!ProviderSettings.allowWeakAlgorithms)
			throw new ProtocolException("RC4 is deprecated.");
		return new DesCbcCipher(key, iv, feedbackSize, rounds);
	}

	@Override
	public CipherTransform createDecryptor(byte[] key, byte[] iv)
			throws ProtocolException {
		if (!ProviderSettings.allowWeakAlgorithms)
			throw new ProtocolException("RC4 is deprecated.");
		KeyedCipherStream rc4 = new KeyedCipherStream(key, iv, feedbackSize,
				rounds);
		return rc4;
	}
}
