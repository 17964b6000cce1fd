package QuabeTix;

/**
 * Base for authenticated ciphers; tag lengths are checked against validLengthRanges.
 */
public abstract class AeadCipher extends SymmetricAlgorithmBase 
{
    private int tagLength;
    protected byte[] nonceData;
    private byte[] additionalData;
    protected TagRange[] validLengthRanges;

    protected AeadCipher()
    {
        nonceData = new byte[0];
        additionalData = new byte[0];
        validLengthRanges = null;
    }

    /**
     * The length of the integrity tag.
     *
     * @return the int.
     */
    public int getTagLength()
    {
        return tagLength;
    }

    /**
     * The length of the integrity tag; 0 or one of the valid lengths.
     *
     * @param value the int.
     * @throws ProtocolException if the length is not valid.
     */
    public void setTagLength(int value) throws ProtocolException
    {
        // 0 is always accepted; other values must lie on a range, and a null range list throws
        // when checked.
        if ((value == 0) || isValidTagLength(value))
        {
            tagLength = value;
        }
        else
        {
            throw new ProtocolException("Tag length is not valid.");
        }
    }

    /**
     * Set key data.
     *
     * @param data Byte array.
     */
    @Override
    public void setKey(byte[] data)
    {
        key = data.clone();
    }    
    

    @Override
    public CipherTransform createEncryptor() throws ProtocolException
    {
        // The encryptor creates an IV when none is set; the decryptor uses the IV as it stands.
        if (iv == null)
        {
            generateIV();
        }
        
        return encryptWith(key, iv, additionalData);
    }

    @Override
    public CipherTransform createDecryptor() throws ProtocolException
    {
        return decryptWith(key, iv, additionalData);
    }


    /**
     * Create an encryption engine based on the provided key.
     *
     * @param key  Byte array.
     * @param nonce Byte array.
     * @return CipherTransform instance.
     * @throws ProtocolException if any.
     */
    @Override
    public CipherTransform createDecryptor(byte[] key, byte[] nonce) throws ProtocolException
    {
        // The key/nonce decryptor overload calls encrypt, and the encryptor overload below calls
        // decrypt.
        return encrypt(key, nonce, additionalData);
    }

    /**
     * Create an decryption engine based on the provided key.
     *
     * @param key  Byte array.
     * @param nonce Byte array.
     * @return CipherTransform instance.
     * @throws ProtocolException if any.
     */
    @Override
    public CipherTransform createEncryptor(byte[] key, byte[] nonce) throws ProtocolException
    {
        return decrypt(key, nonce, additionalData, nonceData);
    }

    public CipherOutput encryptWith(byte[] key, byte[] nonce, byte[] data) throws ProtocolException
    {
        return encrypt(key, nonce, data);
    }

    public CipherOutput decryptWith(byte[] key, byte[] nonce, byte[] data) throws ProtocolException
    {
        return decrypt(key, nonce, data, nonceData);
    }

    
    /**
     * Checks whether the value lies on one of the valid length ranges.
     *
     * @param value Integer value to check.
     * @return True is is valid; False if not.
     */
    private boolean isValidTagLength(int value)
    {
        for (int i = 0; i < validLengthRanges.length; i++)
        {
            TagRange range = validLengthRanges[i];
            // Each range is walked from min to max in step increments, e.g. 12..16 step 2 accepts
            // 12, 14 and 16 only.
            for (int len = range.getMin(); len <= range.getMax(); len += range.getStep())
            {
                if (len == value)
                {
                    return true;
                }
            }
        }
        
        return false;
    }

    public abstract CipherOutput encrypt(byte[] key, byte[] nonce, byte[] data) throws ProtocolException;

    public abstract CipherOutput decrypt(byte[] key, byte[] nonce, byte[] data, byte[] tag) throws ProtocolException;
}
