/*
 * Runs Twofish on 16-byte blocks inside the block-mode base class. The key is expanded once, at
 * construction, into a 40-word schedule and a work table. Each block is then decrypted when
 * cipherMode is 3 or 4, and encrypted otherwise.
 */
package QuabeTix;

class CbcBlockCipher extends BlockCipherMode2 {
    private int[] keySchedule = new int[40];
    private int[] workspace = new int[1024];

    CbcBlockCipher(byte[] keyData, byte[] ivData, int resetMode, int direction, int pad) {
        super(ivData, 16, 16, resetMode, direction, pad);
        TwofishCipher.expandKey(keyData, this.keySchedule, this.workspace);
        this.started = true;
        this.finished = true;
    }

    @Override
    protected void cryptBlock() throws Exception {
        if (this.cipherMode == 4 || this.cipherMode == 3) {
            TwofishCipher.decryptBlock(this.inputBuffer, this.keySchedule, this.workspace);
        } else {
            TwofishCipher.encryptBlock(this.inputBuffer, this.keySchedule, this.workspace);
        }
    }
}
