/*
 * Runs Blowfish under the shared block-mode base class. The constructor expands the key once into
 * the subkey and S-box arrays. cryptBlock then transforms inputBuffer in place, encrypting or
 * decrypting according to cipherMode.
 */
package QuabeTix;

class BlowfishCbcMode extends BlockCipherMode2
{
   private int[] subkeys = new int[18];
   private int[] sBox0 = new int[256];
   private int[] sBox1 = new int[256];
   private int[] sBox2 = new int[256];
   private int[] sBox3 = new int[256];

   BlowfishCbcMode(byte[] key, byte[] iv, int cipherMode, int paddingScheme, int streamPadding)
   {
      super(iv, 8, 8, cipherMode, paddingScheme, streamPadding);

      // Fills the five arrays from the key; they must keep these exact lengths.
      BlowfishEngine.expandKey(key, subkeys, sBox0, sBox1, sBox2, sBox3);

      started = true;
      finished = true;
   }

   @Override
   protected void cryptBlock() throws Exception
   {
      // Modes 3 and 4 run the block function forwards.
      if (cipherMode == 4 || cipherMode == 3)
         BlowfishEngine.encryptBlock(inputBuffer, subkeys, sBox0, sBox1, sBox2, sBox3);
      else
         BlowfishEngine.decryptBlock(inputBuffer, subkeys, sBox0, sBox1, sBox2, sBox3);
   }
}
