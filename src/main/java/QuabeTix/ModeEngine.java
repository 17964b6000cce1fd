/*
 * Block transform built on Rc2Algorithm. The key is expanded once, and each block is encrypted
 * when cipherMode is 3 or 4 and decrypted otherwise.
 */
package QuabeTix;

class ModeEngine extends BlockCipherMode2 {
	private int[] roundKeys;

	ModeEngine(byte [] key, byte[] iv, int mode, int padding, int blockSize) {
		super(iv, 8, 8, mode, padding, blockSize);

		roundKeys = Rc2Algorithm.expandKey(key);
		started = true;
		finished = true;
	}

	@Override
	protected void cryptBlock() throws Exception {
		if ((cipherMode == 4) || (cipherMode == 3)) {
			Rc2Algorithm.encryptBlock(inputBuffer, roundKeys);
		} else {
			Rc2Algorithm.decryptBlock(inputBuffer, roundKeys);
		}
	}
}
