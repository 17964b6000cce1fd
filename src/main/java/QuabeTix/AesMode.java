/*
 * Block cipher mode that sends key setup and per-block work to Cast128Cipher, encrypting
 * inputBuffer for cipher modes 3 and 4 and decrypting it for any other mode.
 */
package QuabeTix;

class AesMode extends BlockCipherMode2
{
   private int[] roundKeys = new int[16];
   private byte[] iv4 = new byte[16];

   private int rounds = 16;

   AesMode(byte[] key, byte[] iv, int mode, int padding, int flags)
   {
      super( iv, 8, 8, mode, padding, flags );
      // setupKey fills roundKeys and iv4 and returns the round count, which replaces the default
      // of 16.
      rounds = Cast128Cipher.setupKey( key, roundKeys, iv4 );
      started = true;
      finished = true;
   }

   @Override
   protected void cryptBlock() throws Exception
   {
      if (cipherMode == 4 || cipherMode == 3)
         Cast128Cipher.encryptBlock(inputBuffer, roundKeys, iv4, rounds);
      else
         Cast128Cipher.decryptBlock(inputBuffer, roundKeys, iv4, rounds);

   }


}
