/*
 * Transforms 64-bit blocks by passing three subkey sets, expanded by DesKeySchedule from key bytes
 * at offsets 0, 8 and 16, to BlockCipher64 for each block.
 */
package QuabeTix;

class RijndaelEngine extends BlockCipherMode2 {
   private int[] forwardKey = new int[32];
   private int[] reverseKey = new int[32];
   private int[] finalKey = new int[32];

   RijndaelEngine(byte[] key, byte[] iv, int arg1, int arg2, int arg3) {
      super(iv, 8, 8, arg1, arg2, arg3);
      // These two expansions need at least 16 key bytes; only a 24-byte key supplies its own third
      // set.
      DesKeySchedule.expand(key, 0, this.forwardKey);
      DesKeySchedule.expand(key, 8, this.reverseKey);
      // a 16-byte key reuses the first subkey set for the third pass
      if (key.length == 24) {
         this.finalKey = new int[32];
         DesKeySchedule.expand(key, 16, this.finalKey);
      } else {
         this.finalKey = this.forwardKey;
      }

      this.started = true;
      this.finished = true;
   }

   @Override
   protected void cryptBlock() throws Exception {
      // cipherMode 3 and 4 select encryptBlock; every other value decrypts.
      if (this.cipherMode != 4 && this.cipherMode != 3) {
         BlockCipher64.decryptBlock(this.inputBuffer, this.forwardKey, this.reverseKey, this.finalKey);
      } else {
         BlockCipher64.encryptBlock(this.inputBuffer, this.forwardKey, this.reverseKey, this.finalKey);
      }

   }
}
