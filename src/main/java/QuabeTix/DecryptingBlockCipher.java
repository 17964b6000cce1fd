/*
 * Decrypts one block at a time with TwofishCipher. The constructor expands the key into a 40-word
 * schedule and a 1024-entry table, and each processBlock call hands the inherited input buffer to
 * TwofishCipher.decryptBlock with them.
 */
package QuabeTix;

class DecryptingBlockCipher extends BlockCipherMode3 {

  DecryptingBlockCipher(byte[] key, byte[] iv, int rounds, int blockSize, int feedbackSize) {
    super(iv, 16, 16, rounds, blockSize, feedbackSize);
    expandedKey = new int[40];
    tables = new int[1024];
    // The key schedule must be built before the first processBlock call, because decryptBlock
    // reads both arrays.
    TwofishCipher.expandKey(key, expandedKey, tables);
    started = true;
    finished = true;
  }

  @Override
  protected void processBlock()
    throws Exception
  {
      TwofishCipher.decryptBlock(inputBuffer, expandedKey, tables);
  }

  private int[] expandedKey;
  private int[] tables;

}
