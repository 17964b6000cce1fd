/*
 * Adapts a Salsa20 engine to the block-cipher-mode base class: each buffered block is passed to
 * the engine, and the constructor marks the mode as streaming, started and finished.
 */
package QuabeTix;

class CipherStreamWrapper extends BlockCipherMode3
{
  private Salsa20 engine = new Salsa20();

  CipherStreamWrapper(byte[] key, byte[] iv, int keyLengthLength, int rounds,
    long dataLength, int keyStreamLength, int blockSize) throws ProtocolException
  {
    super(iv, 64, 64, keyLengthLength, rounds, 64);

    // Throws ProtocolException!
    engine.init(key, iv, dataLength, keyStreamLength, blockSize);
    streaming = true;

    started = true;
    finished = true;
  }

  @Override
  protected void processBlock() throws Exception
  {
    engine.process(inputBuffer);
  }
}
