/*
 * Runs ChaCha20 as a streaming mode over 64-byte blocks: the constructor keys the engine with key,
 * IV and starting counter, and cryptBlock transforms inputBuffer in place.
 */
package QuabeTix;

class PaddedBlockFilter extends BlockCipherMode2
{
    private ChaCha20 engine = new ChaCha20();


    PaddedBlockFilter(byte[] key, byte[] iv, int cipherMode, int paddingMode, long counter)
    {
        super(iv, 64, 64, cipherMode, paddingMode, 64);

        engine.setup(key, iv, counter);
        this.streaming = true;
        this.started = true;
        this.finished = true;
    }

    @Override
    protected void cryptBlock() throws Exception
    {
        engine.decryptBytes(inputBuffer);
    }
}
