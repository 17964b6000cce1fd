package QuabeTix;

/**
 * IDEA over 8-byte blocks, the decrypting side of the block modes: the inverted subkeys decrypt,
 * while modes 3 and 4 run the cipher forward with the expanded subkeys.
 */
class IdeaEncryptor extends BlockCipherMode2
{
    private short[] subKeys = new short[52];
    private short[] inverseKeys = new short[52];

    IdeaEncryptor(byte[] key, byte[] iv, int mode, int padding, int feedbackSize)
    {
        super(iv, 8, 8, mode, padding, feedbackSize);
        IdeaCipher2.expandKey(key, subKeys);
        IdeaCipher2.invertKey(key, inverseKeys);
        started = true;
        finished = true;
    }

    @Override
    protected void cryptBlock() throws Exception
    {
        if (cipherMode == 4 || cipherMode == 3)
            IdeaCipher2.cipherBlock(inputBuffer, subKeys);
        else
            IdeaCipher2.cipherBlock(inputBuffer, inverseKeys);
    }
}
