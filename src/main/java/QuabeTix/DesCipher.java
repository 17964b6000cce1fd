package QuabeTix;

/**
 * DES: a 64-bit key over 64-bit blocks.
 */
public class DesCipher extends BlockCipherAlgorithm {
	public DesCipher() {
		decryptionKeySizes = new TagRange[] { new TagRange(64, 64, 0) };
		encryptionKeySizes = new TagRange[] { new TagRange(64, 64, 0) };
		keySize = 64;
		ivSize = 64;
		blockSize = 64;
	}

	@Override
	public CipherTransform createEncryptor(byte[] key, byte[] iv) throws ProtocolException {
		return new KeyedBlockCipher(key, iv, feedbackSize, rounds, blockSize);
	}

	@Override
	public CipherTransform createDecryptor(byte[] key, byte[] iv) throws ProtocolException {
		return new Rc2Cipher(key, iv, feedbackSize, rounds, blockSize);
	}

	@Override
	public void setKey(byte[] key) {
		super.setKey(key);
		adjustKeyPart(this.key, 0);
	}
}
