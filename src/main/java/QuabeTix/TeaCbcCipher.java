/*
 * Runs the XteaCipher block functions inside the BlockCipherMode2 framework over 8-byte units. The
 * round count and variant mode come from the caller, and the four-word key is loaded once at
 * construction.
 */
package QuabeTix;

class TeaCbcCipher extends BlockCipherMode2 {
    private int[] keyWords;
    private int rounds;
    private int mode;

    TeaCbcCipher(byte[] key, byte[] iv, int cipherMode, int packingMode, int rounds, int mode, int blockSize) {
        super(iv, 8, 8, cipherMode, packingMode, blockSize);
        // These defaults are overwritten by the constructor arguments a few lines below, so the
        // arguments decide.
        this.rounds = 32;
        this.mode = 0;
        keyWords = new int[4];
        XteaCipher.loadKey(key, keyWords);
        this.rounds = rounds;
        this.mode = mode;
        this.started = true;
        this.finished = true;
    }

    @Override
    protected void cryptBlock() throws Exception {
        // cipherMode 3 or 4 enciphers; every other value deciphers.
        if (cipherMode == 4 || cipherMode == 3)
            XteaCipher.encipher(inputBuffer, keyWords, rounds, mode);
        else
            XteaCipher.decipher(inputBuffer, keyWords, rounds, mode);
    }

}
