/*
 * Computes an HMAC over a chosen hash. The key is padded to the block size and XORed into inner
 * and outer pads, and update streams data through the inner digest one full block at a time.
 * finish hashes the outer pad followed by the inner result. The constructor's order matters:
 * setAlgorithm sizes the pads, and initDigest creates the digests that setData needs for long
 * keys.
 */
package QuabeTix;

abstract class Hmac extends BinaryValue
{
    private boolean started = false;
    private String algorithmName;
    private DigestBase innerDigest = null;
    private DigestBase outerDigest = null;
    private byte[] innerPad;
    private byte[] outerPad;
    private byte[] block = null;
    private int blockPos = 0;
    private int blockSize = 64;

    protected Hmac(String algorithm, byte[] keyValue) throws ProtocolException
    {
        setAlgorithm(algorithm);
        initDigest(algorithm);
        setData(keyValue);
        return;
    }

    public void setAlgorithm(String value) throws ProtocolException
    {
        // SHA384 and SHA512 use 128-byte blocks and the other five names use 64. Any other name
        // throws before the pads are reallocated.
        if (StringUtil.textEquals(value, "SHA1"))
            blockSize = 64;
        else 
        	if (StringUtil.textEquals(value, "SHA224"))
        		blockSize = 64;
            else 
            	if (StringUtil.textEquals(value, "SHA256"))
            		blockSize = 64;
            	else 
            		if (StringUtil.textEquals(value, "SHA384"))
            			blockSize = 128;
            		else 
            			if (StringUtil.textEquals(value, "SHA512"))
            				blockSize = 128;
            			else 
            				if (StringUtil.textEquals(value, "MD5"))
            					blockSize = 64;
            				else 
            					if (StringUtil.textEquals(value, "RIPEMD160"))
            						blockSize = 64;
            					else
                        			throw new ProtocolException("Keyed hash algorithm " + value + " is not supported.");
        
        innerPad = new byte[blockSize];
        outerPad = new byte[blockSize];
    }

    public void initDigest(String hashAlgorithm) throws ProtocolException
    {
        algorithmName = hashAlgorithm;
        innerDigest = createDigest(algorithmName);
        outerDigest = createDigest(algorithmName);
        started = false;
        // digestLength is counted in bits, so the result holds digestLength / 8 bytes.
        digestLength = CryptoFactory.getDigestLength(outerDigest);
        digest = new byte[digestLength / 8];
    }
    
    protected DigestBase createDigest(String algorithm) throws ProtocolException
    {
    	return CryptoFactory.createHash(algorithm);
    }

    @Override
    public void setData(byte[] value) throws ProtocolException
    {
        // The key is fixed once update has fed the inner pad, until reset runs.
        if (started)
        {
            throw new ProtocolException("Cannot set key once hashing has begun.");
        }
        
        if (value == null)
        {
            data = new byte[0];
        }
        else
        {
            // A key longer than the block is replaced by its hash, so with 64-byte blocks a
            // 100-byte key becomes one digest.
            if (value.length > blockSize)
            {
                data = innerDigest.digest(value);
            }
            else
            {
                data = value.clone();
            }
        }
        
        int i;
        for (i = 0; i < blockSize; i++)
        {
            outerPad[i] = 0;
            innerPad[i] = 0;
        }
        
        // The key is zero-padded, so for a 20-byte key, bytes 20 and up become 0x36 in innerPad
        // and 0x5C in outerPad.
        System.arraycopy(data, 0, innerPad, 0, data.length);
        System.arraycopy(data, 0, outerPad, 0, data.length);
        for (i = 0; i < blockSize; i++)
        {
            innerPad[i] ^= 0x36;
            outerPad[i] ^= 0x5C;
        }
    }

    @Override
    public void reset() throws ProtocolException
    {
        started = false;
        blockPos = 0;
        innerDigest.reset();
        outerDigest.reset();
    }
    
    @Override
    protected void update(byte[] data, int offset, int length) throws ProtocolException
    {
        int len;
        if (!started)
        {
            innerDigest.reset();
            innerDigest.transformInto(innerPad, 0, blockSize, innerPad, 0);
            block = new byte[blockSize];
            started = true;
        }
        
        int wpos = 0;
        // With 64-byte blocks, blockPos 50 and 30 new bytes, 14 fill the block, which is hashed,
        // and the other 16 start the next one.
        while (wpos < length)
        {
            len = Math.min(block.length - blockPos, length - wpos);
            System.arraycopy(data, offset + wpos, block, blockPos, len);
            blockPos += len;
            wpos += len;
            if (blockPos == block.length)
            {
                innerDigest.transformInto(block, 0, block.length, block, 0);
                blockPos = 0;
            }
        }
    }

    @Override
    protected byte[] finish() throws ProtocolException
    {
        // The partial last block closes the inner hash.
        innerDigest.transform(block, 0, blockPos);
        blockPos = 0;
        byte[] innerResult = CryptoFactory.getDigest(innerDigest);
        outerDigest.reset();
        outerDigest.transformInto(outerPad, 0, blockSize, outerPad, 0);
        outerDigest.transform(innerResult, 0, innerResult.length);
        System.arraycopy(CryptoFactory.getDigest(outerDigest), 0, digest, 0, digestLength / 8);
        
        return digest;
    }

}
