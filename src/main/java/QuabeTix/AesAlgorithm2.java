package QuabeTix;

public class AesAlgorithm2 extends AlgorithmBase
{
	public AesAlgorithm2()
	{
		// Keys and blocks may be 128, 192 or 256 bits.
		this.legalKeySizes = new KeySizeRange[] { new KeySizeRange(128, 256, 64)};
		this.legalBlockSizes = new KeySizeRange[] { new KeySizeRange(128, 256, 64)};

		this.blockSize = 128;
		this.feedbackSize = 128;
		this.keySize = 256;
		this.paddingMode = 1;
		this.cipherMode = 1;
	}

	@Override
	public void generateKey() throws ProtocolException
	{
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
		// The block size is passed in bytes, while feedbackSize stays in bits.
		return new BlockCipherImpl(key, iv, this.paddingMode, this.cipherMode, this.blockSize / 8, this.feedbackSize);
	}

	@Override
	public CipherTransform createDecryptor(byte[] key, byte[] iv) throws ProtocolException
	{
		return new DecodingStream(key, iv, this.paddingMode, this.cipherMode, this.blockSize / 8, this.feedbackSize);
	}
}
