/*
 * Expands the supplied code lengths into a 120-entry table once at construction and keeps the
 * count that expansion returns. Each buffered input block then goes through
 * BlockCipherCore.encryptBlock with that table, count and order.
 */
package QuabeTix;

/**
 * Block transform driven by a table expanded once in the constructor.
 */
class DecodingStream extends BlockCipherMode3 {

  private int[] codeTable = new int[120];
  private int order = 16;
  private int codeCount = 10;

  DecodingStream(byte[] codeLengths, byte[] key, int knownLength, int padMode, int order, int rounds) {
    super(key, order, order, knownLength, padMode, rounds);

    this.order = order;
    codeCount = BlockCipherCore.expandKey(codeLengths, order, codeTable, new int[120]);

    started = true;
    finished = true;
  }


  @Override
  protected void processBlock() throws Exception {
    BlockCipherCore.encryptBlock(inputBuffer, codeTable, codeCount, order);
  }
}
