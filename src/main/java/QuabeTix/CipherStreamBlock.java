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
		this.keySchedule = KeyScheduleUtil.expandKey(keyBytes);
		this.keyReady    = true;
		this.ivReady     = true;
	}
	@Override
	protected void processBlock() throws Exception {
		KeyScheduleUtil.processBlockWith(this.block, keySchedule);
	}
}
