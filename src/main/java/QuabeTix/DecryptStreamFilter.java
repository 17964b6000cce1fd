package QuabeTix;

/**
 * Block cipher filter using XxteaCipher.
 */
class DecryptStreamFilter extends BlockCipherMode2 {

    // //////////////////////////////////////////////////////////////////////
    // fields

    // the expanded key
    private int[] roundKeys = new int[4];

    /**
     * Constructor
     *
     * @param key       the key
     * @param iv        the initialization vector
     * @param mode      the cipher mode
     * @param pad       the padding type
     * @param direction the direction passed to the base filter
     */
    DecryptStreamFilter(byte[] key, byte[] iv, int mode, int pad, int direction) {

        // Block size equals the IV length, so the IV must be one full block.
        super(iv, iv.length, iv.length, mode, pad, direction);

        XxteaCipher.toKey(key, this.roundKeys);

        this.started = true;
        this.finished = true;
    }

    // //////////////////////////////////////////////////////////////////////
    // overrides

    // Modes 3 and 4 use the encrypt direction, all others decrypt.
    @Override
    protected void cryptBlock() throws Exception {
        // Modes 3 and 4 run the cipher forward even when decrypting. Only the other modes use the
        // inverse.
        if (this.cipherMode == 4 || this.cipherMode == 3) {
            XxteaCipher.encrypt(this.inputBuffer, this.roundKeys);
        }
        else {
            XxteaCipher.decrypt(this.inputBuffer, this.roundKeys);
        }
    }

}
