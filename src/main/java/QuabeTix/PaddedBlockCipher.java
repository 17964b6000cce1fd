/*
 * Runs Salsa20 over 64-byte blocks and is marked as streaming. The constructor initialises it with
 * key, iv, counter, rounds and variant, and cryptBlock passes each input buffer to the cipher in
 * place.
 */
package QuabeTix;

class PaddedBlockCipher extends BlockCipherMode2 {
  private Salsa20 cipher = new Salsa20();

  PaddedBlockCipher(byte[] key, byte[] iv, int op, int padScheme, long counter, int rounds, int variant)
      throws ProtocolException {
    super(iv, 64, 64, op, padScheme, 64);
    this.cipher.init(key, iv, counter, rounds, variant);
    this.streaming = true;
    this.started = true;
    this.finished = true;
  }

  @Override
  protected void cryptBlock()
      throws Exception {
    this.cipher.update(this.inputBuffer);
  }
}
