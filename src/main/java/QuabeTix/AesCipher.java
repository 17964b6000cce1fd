/*
 * Sets up a block cipher with a 128-bit default key and 64-bit IV and block sizes. It builds a
 * RijndaelEngine to encrypt and a TripleDesMode to decrypt.
 */
package QuabeTix;

public class AesCipher extends BlockCipherAlgorithm {
	public AesCipher() {
		decryptionKeySizes = new TagRange[] { new TagRange(128, 192, 64) };
		keySize = 128;
		ivSize = 64;
		blockSize = 64;
	}

	@Override
	public CipherTransform createEncryptor(byte[] key, byte[] iv) throws ProtocolException {
		return new RijndaelEngine(key, iv, feedbackSize, rounds, blockSize);
	}

	@Override
	public CipherTransform createDecryptor(byte[] key, byte[] iv) throws ProtocolException {
		return new TripleDesMode(key, iv, feedbackSize, rounds, blockSize);
	}

	@Override
	public void setKey(byte[] key) {
		// This runs after the base class has stored the key. adjustKeyPart runs at offsets 0 and
		// 8, and a 24-byte key also gets a third part at offset 16.
		super.setKey(key);
		adjustKeyPart(this.key, 0);
		adjustKeyPart(this.key, 8);
		if (this.key.length == 24) {
			adjustKeyPart(this.key, 16);
		}
	}
}
