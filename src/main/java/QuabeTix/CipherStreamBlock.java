package QuabeTix;

/**
 * Block cipher with an 8-byte block built on the block mode base class.
 */
class CipherStreamBlock extends BlockCipherMode3 {

	private int[] keySchedule = null;

	/**
	 * The block and IV sizes are fixed at 8 bytes; the key schedule is built once here.
	 */
	CipherStreamBlock(byte[] keyBytes, byte[] iv, int blockSize, int keySize, int mode) {
		super(iv, 8, 8, blockSize, keySize, mode);
		this.keySchedule = Rc2Algorithm.expandKey(keyBytes);
		this.started     = true;
		this.finished    = true;
	}
	@Override
	protected void processBlock() throws Exception {
		Rc2Algorithm.encryptBlock(this.inputBuffer, keySchedule);
	}
}
