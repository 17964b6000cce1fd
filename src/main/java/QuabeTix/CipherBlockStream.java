/*
 * Applies TeaCipher to each block for the BlockCipherMode2 base; the constructor loads the key
 * into a four-int state and stores the round count, and cryptBlock uses both on the base's input
 * buffer.
 */
package QuabeTix;

class CipherBlockStream extends BlockCipherMode2 {
   /**
    * Filled once by TeaCipher.loadKey, then reused for every block.
    */
   private int[] keyState = new int[4];
   
   private int rounds = 32;
   
   CipherBlockStream(byte[] key, byte[] iv, int offset, int length, int rounds, int direction) {
      super(iv,8,8, offset, length, direction);
      
      TeaCipher.loadKey(key, keyState);
      this.rounds = rounds;
      started = true;
      finished = true;
   }

   @Override
   protected void cryptBlock() throws Exception{
      // Modes 3 and 4 run the cipher forward; every other mode decrypts.
      if(this.cipherMode == 4 || this.cipherMode == 3)
         TeaCipher.encrypt(this.inputBuffer, this.keyState, this.rounds);
      else
         TeaCipher.decrypt(this.inputBuffer, this.keyState, this.rounds);
         
   }
   
   
}
