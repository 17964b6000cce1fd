package QuabeTix;

/**
 * AES over 16-byte blocks, the encrypting side of the block modes.
 */
class BlockCipherDecryptEngine extends BlockCipherMode3
{
  private int[] roundKeys = new int[64];
  private int roundCount;

  BlockCipherDecryptEngine(byte[] key, byte[] iv, int operationalMode, int paddingMode, int operationalModeSize)
  {
    super(iv, 16, 16, operationalMode, paddingMode, operationalModeSize);
    roundCount = BlockCipherCore.expandKey(key, 0, key.length, roundKeys, new int[64]);
    started = true;
    finished = true;
  }

  @Override
  protected void processBlock() throws Exception
  {
    BlockCipherCore.encryptBlock(inputBuffer, roundKeys, roundCount);
  }
}
