/*
 * Block cipher with 8-byte blocks that uses DesKeySchedule with a 32-entry key schedule expanded
 * once in the constructor. Cipher modes 3 and 4 encrypt each buffered block; every other mode
 * decrypts.
 */
package QuabeTix;

class KeyedBlockCipher extends BlockCipherMode2 {
  private int[] keySchedule = new int[32];

  KeyedBlockCipher(byte[] key, byte[] iv, int op, int padScheme, int algo) {
    super(iv, 8, 8, op, padScheme, algo);
    DesKeySchedule.expand(key, 0, this.keySchedule);
    this.started = true;
    this.finished = true;
  }

  @Override
  protected void cryptBlock()
      throws Exception {
    if (this.cipherMode == 4 || this.cipherMode == 3) {
      DesKeySchedule.encryptBlock(this.inputBuffer, this.keySchedule);
    } else {
      DesKeySchedule.decryptBlock(this.inputBuffer, this.keySchedule);
    }
  }
}
