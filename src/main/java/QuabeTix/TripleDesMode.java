/*
 * Cipher mode holding three key schedules that DesKeySchedule expands from the key at offsets 0, 8
 * and 16; each block is passed with all three schedules to BlockCipher64.encryptBlock.
 */
package QuabeTix;

class TripleDesMode extends BlockCipherMode3
{
   private int[] keyWords1 = new int[32];
   private int[] keyWords2 = new int[32];
   private int[] keyWords3;

   TripleDesMode(byte[] key, byte[] iv, int mode, int padding, int flags )
   {
      super( iv, 8, 8, mode, padding, flags );
      DesKeySchedule.expand( key, 0, keyWords1 );
      DesKeySchedule.expand( key, 8, keyWords2 );

      // A 24-byte key gets its own third schedule; any other length, such as 16 bytes, reuses the
      // first schedule as the third.
      if (key.length == 24)
      {
         keyWords3 = new int[32];
         DesKeySchedule.expand(key, 16, keyWords3);
      }
      else
      {
         keyWords3 = keyWords1;
      }

      started = true;
      finished = true;
   }

   @Override
   protected void processBlock() throws Exception
   {
      BlockCipher64.encryptBlock(inputBuffer, keyWords1, keyWords2, keyWords3);
   }

}
