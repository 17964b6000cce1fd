/*
 * Block cipher with 16-byte blocks, plugged into the mode framework. The constructor expands the
 * key once through BlockCipherCore, and cryptBlock runs the single-block routine over inputBuffer
 * with those round keys.
 */
package QuabeTix;

class BlockCipherEngine extends BlockCipherMode2
{
  private int[] roundKeys;
  private int roundCount;

  BlockCipherEngine(byte[] key, byte[] iv, int operationalMode, int paddingMode, int operationalModeSize)
  {
    super(iv, 16, 16, operationalMode, paddingMode, operationalModeSize);
    roundKeys = new int[64];
    roundCount = 10;

    // Modes 4, 3 and 6 use the encryption key schedule in both directions.
    if (cipherMode == 4 ||
            cipherMode == 3 ||
            cipherMode == 6)
      roundCount = BlockCipherCore.expandKey(key, 0, key.length, roundKeys, new int[64]);
    else
      roundCount = BlockCipherCore.expandKey(key, 0, key.length,
              new int[64], roundKeys);

    started = true;
    finished = true;
  }

  @Override
  protected void cryptBlock() throws Exception
  {
    // Must match the constructor's mode test, because the schedule stored in roundKeys is the one
    // these calls expect.
    if (cipherMode == 4 ||
            cipherMode == 3 ||
            cipherMode == 6)
      BlockCipherCore.encryptBlock(inputBuffer, roundKeys, roundCount);
    else
      BlockCipherCore.decryptBlock(inputBuffer, roundKeys, roundCount);
  }
}
