/*
 * Runs 8-byte blocks through BlockCipherMode3 with a 32-word key schedule that
 * DesKeySchedule.expand fills once at construction. processBlock applies
 * DesKeySchedule.encryptBlock to the buffer for each block.
 */
package QuabeTix;

class Rc2Cipher extends BlockCipherMode3
{
	private int keySchedule[] = new int[32];

	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// Rc2Cipher()
	//
	//////////////////////////////////////////////////////////////////////////////////////////

	Rc2Cipher(byte[] key, byte[] iv, int mode, int padding, int feedbackSize)
	{
		// 8-byte input and output blocks; mode, padding and feedbackSize go to the base class
		// unchanged.
		super(iv, 8, 8, mode, padding, feedbackSize);
		// The schedule is filled once here and reused for every block.
		DesKeySchedule.expand(key, 0, keySchedule);
		started = true;
		finished = true;
	}


	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// processBlock()
	//
	// Encrypt or decrypt the current block.
	//
	//////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void processBlock() throws Exception
	{
		DesKeySchedule.encryptBlock(inputBuffer, keySchedule);
	}
}
