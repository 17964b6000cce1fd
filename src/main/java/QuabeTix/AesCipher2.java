/*
 * Supplies an AES cipher with a fixed 256-bit key that hands each encrypt or decrypt request to a
 * new inner CipherOutput object with its own GcmEncryptor core. encrypt builds an AesDecryptor
 * whose core gets no tag and the current tag length. decrypt builds an AesEncryptor whose core
 * gets the caller's tag. Both inner classes copy the outer counter and padded values when they are
 * built, and route block work and transform calls to their core.
 */
package QuabeTix;

public class AesCipher2 extends CcmCipher
{
	/**
	 * Copied into each core through setPadding; it is private and every assignment in this class
	 * sets it to false.
	 */
	private Boolean padded = false;
	/**
	 * Passed as the total argument to every core's configure call; nothing in this class changes
	 * it from 0.
	 */
	private long counter = 0;

	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// AesCipher2()
	//
	//////////////////////////////////////////////////////////////////////////////////////////

	public AesCipher2() throws ProtocolException
	{
		// Only 256-bit keys are accepted, in both directions.
		encryptionKeySizes = new TagRange[] { new TagRange(256, 256, 0) };
		decryptionKeySizes = new TagRange[] { new TagRange(256, 256, 0) };
		validLengthRanges = new TagRange[] { new TagRange(128, 128, 64) };
		// Key and block sizes are in bits; generateKey divides keySize by 8 and so draws 32 random
		// bytes.
		keySize = 256;
		blockSize = 128;

		// Set default IV size for modes for which an IV is needed

		ivSize = 128;
		padded = false;

		// default authentication tag length
		setTagLength(128);
	}

	@Override
	public void generateKey() throws ProtocolException
	{
		setKey(CryptoFactory.randomBytes(keySize / 8));
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// generateIV()
	//
	//////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void generateIV() throws ProtocolException
	{
		// Installs a fresh 12-byte random IV through setIV.
		setIV(CryptoFactory.randomBytes(12));
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// encrypt()
	//
	// Create an AES encryptor.
	//
	//////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public CipherOutput encrypt(byte[] key, byte[] iv, byte[] associatedData) throws ProtocolException {
		// Encryption is served by AesDecryptor: its core is configured with no tag and the tag
		// length from getTagLength, and its processBlock calls the core's encrypt.
		return new AesDecryptor(key, iv, associatedData, getTagLength(), this.counter, this.padded);
	}


	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// decrypt()
	//
	// Create an AES decryptor.
	//
	//////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public CipherOutput decrypt(byte[] key, byte[] iv, byte[] associatedData, byte[] authTag) throws ProtocolException {
		// Decryption is served by AesEncryptor, which passes the caller's authTag into its core
		// with a tag length of 16; each call builds a new object and core.
		return new AesEncryptor(key, iv, associatedData, authTag, this.counter, this.padded);
	}

	/**
	 * CipherOutput returned by decrypt: cryptBlock goes to the core's decrypt, transform goes to
	 * encryptRange, and getBytes returns the core's tag.
	 */
	class AesEncryptor extends BlockCipherMode2 implements CipherOutput
	{
		private GcmEncryptor cipherCore = new GcmEncryptor();

		//////////////////////////////////////////////////////////////////////////////////////////
		//
		// AesEncryptor()
		//
		//////////////////////////////////////////////////////////////////////////////////////////

		AesEncryptor(byte[] key, byte[] iv, byte[] associatedData, byte[] tag, long total, boolean padded) throws ProtocolException
		{
			// 16-byte blocks, matching AES's 128-bit block size set in the outer constructor.
			super(iv, 16, 16, 1, 1, 16);

			started = true;
			finished = true;
			streaming = true;

			// Takes total from the outer counter; the last argument is false here and true in
			// AesDecryptor, which also passes a null tag.
			cipherCore.configure(key, iv, associatedData, tag, 16, total, false);
			cipherCore.setPadding(padded);
		}

		@Override
		public void initState(byte[] iv1, byte[] asociatedData, byte[] bytes, int tagLength) throws ProtocolException {
			// Re-parameterises the existing core with a new IV, associated data and tag without
			// building a new core.
			this.cipherCore.setParams(iv1, asociatedData, bytes, tagLength);
		}

		@Override
		protected void cryptBlock() throws Exception
		{
			// Replaces the block buffer with the array the core's decrypt returns rather than
			// changing it in place.
			this.inputBuffer = cipherCore.decrypt(inputBuffer);
		}

		@Override
		public byte[] transform(byte[] bytes, int index, int length) throws Exception
		{
			return this.cipherCore.encryptRange(bytes, index, length);
		}

		@Override
		public byte[] getBytes() {
			// Returns whatever tag the core holds at the time of the call.
			return this.cipherCore.getTag();
		}
	}

	/**
	 * CipherOutput returned by encrypt: processBlock goes to the core's encrypt, transform to
	 * encryptRange, and getBytes returns the core's tag.
	 */
	class AesDecryptor extends BlockCipherMode3 implements CipherOutput
	{
		private GcmEncryptor cipherCore = new GcmEncryptor();


		//////////////////////////////////////////////////////////////////////////////////////////
		//
		// AesDecryptor()
		//
		//////////////////////////////////////////////////////////////////////////////////////////

		AesDecryptor(byte[] key, byte[] iv, byte[] associatedData, int tagLength, long total, boolean padded) throws ProtocolException
		{
			super(iv, 16, 16, 1, 1, 16);

			started = true;
			finished = true;
			streaming = true;

			// No tag is supplied on this side; the core gets the tagLength that encrypt read from
			// getTagLength.
			cipherCore.configure(key, iv, associatedData, null, tagLength, total, true);
			cipherCore.setPadding(padded);
		}

		@Override
		public void initialize(byte[] iv1, byte[] asociatedData, int tagLength) throws ProtocolException {
			// Resets the core's parameters with a null tag, as the constructor does.
			this.cipherCore.setParams(iv1, asociatedData, null, tagLength);
		}


		//////////////////////////////////////////////////////////////////////////////////////////
		//
		// processBlock()
		//
		// Encrypt the current block.
		//
		//////////////////////////////////////////////////////////////////////////////////////////

		@Override
		protected void processBlock() throws Exception
		{
			// The array the core returns replaces inputBuffer.
			inputBuffer = cipherCore.encrypt(inputBuffer);
		}

		@Override
		public byte[] transform(byte[] bytes, int index, int length) throws Exception
		{
			return this.cipherCore.encryptRange(bytes, index, length);
		}

		@Override
		public byte[] getBytes() {
			return this.cipherCore.getTag();
		}
	}
}
