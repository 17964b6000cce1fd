package QuabeTix;

/**
 * Block cipher filter using TeaCipher with a configurable number of rounds.
 */
class CipherStreamFilter extends BlockCipherMode3 {

	// the expanded key
	private int[] roundKeys = new int[4];
	private int rounds = 32;

	/**
	 * Constructor
	 * 
	 * @param key
	 *            the key
	 * @param iv
	 *            the initialization vector
	 * @param mode
	 *            the cipher mode
	 * @param pad
	 *            the padding type
	 * @param rounds
	 *            the number of rounds
	 * @param direction
	 *            the direction passed to the base filter
	 */
	CipherStreamFilter(byte[] key, byte[] iv, int mode, int pad, int rounds,
			int direction) {

		// Both the block size and the IV length passed to the base filter are 8 bytes, the TEA
		// block width.
		super(iv, 8, 8, mode,
				pad, direction);
		TeaCipher.loadKey(key, this.roundKeys);

		// The round count handed to TeaCipher.encrypt overrides the default of 32.
		this.rounds = rounds;
		this.started = true;
		this.finished = true;
	}

	@Override
	protected void processBlock() throws Exception {
		// Only the encrypt direction of the cipher is ever called here, whatever the mode.
		TeaCipher.encrypt(this.inputBuffer, this.roundKeys, this.rounds);
	}
}
