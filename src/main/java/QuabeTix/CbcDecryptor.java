package QuabeTix;

/**
 * Block cipher filter using XxteaCipher, the encrypting side of the block modes; the block size
 * equals the IV length.
 */
class CbcDecryptor extends BlockCipherMode3 {
    private int[] roundKeys = new int[4];

    CbcDecryptor(byte[] key, byte[] iv, int mode, int pad, int direction) {
        super(iv, iv.length, iv.length, mode, pad, direction);
        XxteaCipher.toKey(key, this.roundKeys);
        this.started = true;
        this.finished = true;
    }

    @Override
    protected void processBlock() throws Exception {
        XxteaCipher.encrypt(this.inputBuffer, this.roundKeys);
    }
}
