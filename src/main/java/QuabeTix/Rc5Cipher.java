/*
 * Runs 8-byte blocks through BlockCipherMode3. Cast128Cipher.setupKey prepares the key schedule,
 * key buffer and round count once at construction, and each block passes them to
 * Cast128Cipher.encryptBlock.
 */
package QuabeTix;

class Rc5Cipher extends BlockCipherMode3
{
	private int keySchedule[] = new int[16];
	private int rounds = 16;
	private byte keyBuffer[] = new byte[16];


	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// Rc5Cipher()
	//
	//////////////////////////////////////////////////////////////////////////////////////////

	Rc5Cipher(byte[] key, byte[] iv, int mode, int padding, int feedbackSize)
	{
		super(iv, 8, 8, mode, padding, feedbackSize);

		// The round count comes from setupKey and replaces the initial 16.
		rounds = Cast128Cipher.setupKey(key, keySchedule, keyBuffer);

		started = true;
		finished = true;
	}


	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// processBlock()
	//
	// Encrypt/Decrypt the current block.
	//
	//////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void processBlock() throws Exception
	{
		// Works on inputBuffer with the state prepared in the constructor.
		Cast128Cipher.encryptBlock(inputBuffer, keySchedule, keyBuffer, rounds);
	}
}
