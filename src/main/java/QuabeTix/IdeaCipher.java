/*
 * Adapts an 8-byte block transform to BlockCipherMode3: the constructor expands the key once into
 * 52 subkeys, and processBlock passes inputBuffer with them to IdeaCipher2.cipherBlock.
 */
package QuabeTix;

class IdeaCipher extends BlockCipherMode3
{
    private short[] subKeys = new short[52];

    IdeaCipher(byte[] key, byte[] iv, int paddingScheme, int mode, int feedbackSize)
    {
        super(iv, 8, 8, paddingScheme, mode, feedbackSize);

        IdeaCipher2.expandKey(key, subKeys);
        started = true;
        finished = true;
    }

    @Override
    protected void processBlock() throws Exception
    {
        IdeaCipher2.cipherBlock(inputBuffer, subKeys);
    }
}
