/*
 * Adapts a ChaCha20 engine, set up from the key, implicit nonce and sequence number, to the
 * block-mode base, and passes each buffered block through the engine.
 */
package QuabeTix;

class KeystreamCipher extends BlockCipherMode3
{
	private ChaCha20 engine = new ChaCha20();

	KeystreamCipher(byte[] key, byte[] implicitNonce, int keySize, int inBlockSize, long seqNum) 
	{
		super(implicitNonce, 64, 64, keySize, inBlockSize, 64);
		engine.setup(key, implicitNonce, seqNum);
		streaming = true;
		started = true;
		finished = true;
	}

	@Override
	protected void processBlock() throws Exception 
	{
		engine.encryptBytes(this.inputBuffer);
	}
}
