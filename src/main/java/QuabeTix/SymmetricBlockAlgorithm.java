/*
 * Sets 64-bit iv and block sizes, a 128-bit default key, feedbackSize 1 and one round. The
 * decryption key range depends on ProviderSettings.allowWeakKeyLengths. createEncryptor builds an
 * AesMode and createDecryptor an Rc5Cipher, each from key, iv, feedbackSize, rounds and blockSize.
 * generateKey and generateIV draw 16 and 8 random bytes.
 */
package QuabeTix;

public class SymmetricBlockAlgorithm extends SymmetricAlgorithmBase{
	
	
	public SymmetricBlockAlgorithm() {
		decryptionKeySizes = new TagRange[] { new TagRange(
				ProviderSettings.allowWeakKeyLengths ? 40 : 112, 128, 8) };
		encryptionKeySizes = new TagRange[] { new TagRange(64, 64, 0) };
		ivSize = 64;
		blockSize = 64;
		keySize = 128;
		feedbackSize = 1;
		rounds = 1;
	}

	@Override
	public CipherTransform createEncryptor(byte[] key, byte[] iv)
			throws ProtocolException {
		return new AesMode(key, iv, feedbackSize, rounds, blockSize);
	}

	@Override
	public CipherTransform createDecryptor(byte[] key, byte[] iv)
			throws ProtocolException {
		return new Rc5Cipher(key, iv, feedbackSize, rounds, blockSize);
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
	public void setKey(byte[] keyValue) {
		super.setKey(keyValue);
	}

}
