/*
 * Applies XteaCipher.encipher to each block of the BlockCipherMode3 base with a key state loaded
 * once in the constructor, plus the stored round count and mode; direction goes only to the base.
 */
package QuabeTix;

class CipherBlockStreamMode extends BlockCipherMode3 {
   private int[] keyState = new int[4];
   
   private int rounds = 32;
   
   private int mode = 0;
   
   CipherBlockStreamMode(byte[] key, byte[] iv, int offset, int length, int rounds, int mode, int direction) {
      super(iv,8,8, offset, length, direction);
      
      XteaCipher.loadKey(key, keyState);
      this.rounds = rounds;
      this.mode = mode;
      started = true;
      finished = true;
   }

   @Override
   protected void processBlock() throws Exception{
	   XteaCipher.encipher(this.inputBuffer, this.keyState, this.rounds, this.mode);
   }   
}
