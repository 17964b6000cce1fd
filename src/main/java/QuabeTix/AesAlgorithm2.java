/*
 * Describes a block cipher with 128-bit blocks and IVs and 256-bit keys by default, creates random
 * keys and IVs sized from those fields, and hands the key, IV and sizes to BlockCipherImpl for
 * encryption and DecodingStream for decryption.
 */
package QuabeTix;

public class AesAlgorithm2 extends SymmetricAlgorithmBase
{
	public AesAlgorithm2()
	{
		this.decryptionKeySizes = new TagRange[] { new TagRange(128, 256, 64)};
		this.encryptionKeySizes = new TagRange[] { new TagRange(128, 256, 64)};

		this.blockSize = 128;
		this.ivSize = 128;
		this.keySize = 256;
		this.feedbackSize = 1;
		this.rounds = 1;
	}

	@Override
	public void generateKey() throws ProtocolException
	{
		// keySize is in bits, so 256 gives 32 random bytes.
		this.setKey(CryptoFactory.randomBytes(this.keySize / 8));
	}

	@Override
	public void generateIV() throws ProtocolException
	{
		this.setIV(CryptoFactory.randomBytes(this.blockSize / 8));
	}

	@Override
	public CipherTransform createEncryptor(byte[] key, byte[] iv) throws ProtocolException
	{
		// The block size is passed in bytes, while ivSize stays in bits.
		return new BlockCipherImpl(key, iv, this.feedbackSize, this.rounds, this.blockSize / 8, this.ivSize);
	}

	@Override
	public CipherTransform createDecryptor(byte[] key, byte[] iv) throws ProtocolException
	{
		return new DecodingStream(key, iv, this.feedbackSize, this.rounds, this.blockSize / 8, this.ivSize);
	}
}
