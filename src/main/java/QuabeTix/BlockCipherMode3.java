/*
 * Holds the per-mode block loops and the top-level transform for a cipher whose subclass supplies
 * processBlock, which changes the shared inputBuffer in place. transform sends streaming input to
 * processCtrBlocks, cipherMode 5 to encryptCts, and all other input through padding and then
 * processBlocks. Several loops seed inputBuffer from iv and copy their final register back into
 * it, so consecutive calls continue one stream.
 */
package QuabeTix;

abstract class BlockCipherMode3 extends BlockCipherMode
{    
    protected BlockCipherMode3(byte[] initialVector,
                                int inputBlockSize,
                                int outputBlockSize,
                                int cipherMode,
                                int paddingMode,
                                int counterSize)
    {
        super(initialVector, inputBlockSize, outputBlockSize, cipherMode, paddingMode, counterSize);
    }

    @Override
    protected void processCbcBlocks(byte[] inputData, int offset, int length, byte[] outputData, int outOffset) throws Exception
    {
        // Blocks are processed independently, with nothing carried between them, and length is
        // consumed in whole blocks.
        for (; length > 0; length -= blockSize) 
		{
            System.arraycopy(inputData, offset, inputBuffer, 0, blockSize);
            offset += blockSize;

            processBlock();

            System.arraycopy(inputBuffer, 0, outputData, outOffset, blockSize);
            outOffset += blockSize;
        }
    }

    @Override
    protected void processEcbBlocks(byte[] inputData, int offset, int length, byte[] outputData, int outOffset) throws Exception
    {
        // Each input block is XORed into the previous output held in inputBuffer before
        // processBlock runs, starting from iv, so every output block depends on all earlier ones.
        System.arraycopy(iv, 0, inputBuffer, 0, blockSize);

        int i;
        for (; length > 0; length -= blockSize) 
		{
            for (i = 0; i < blockSize; i++)
            {
            	inputBuffer[i] ^= inputData[offset++];
            }

            processBlock();
            System.arraycopy(inputBuffer, 0, outputData, outOffset, blockSize);
            outOffset += blockSize;
        }
        System.arraycopy(inputBuffer, 0, iv, 0, blockSize);
    }

    @Override
    protected void processCfbBlocks(byte[] inputData, int offset, int length, byte[] outputData, int outOffset) throws Exception
    {
        System.arraycopy(iv, 0, inputBuffer, 0, blockSize);
        int	blk;

        while (length > 0) 
		{
			// inputBuffer is re-encrypted from its own previous output and never mixed with the
			// input, so the key stream depends only on iv; a short final chunk uses just its first
			// bytes.
			processBlock();

            blk = Math.min(length, blockSize);

            for (int i = 0; i < blk; i++)
            {
            	outputData[outOffset++] = (byte)(inputBuffer[i] ^ inputData[offset++]);
            	length--;
            }
        }
        System.arraycopy(inputBuffer, 0, iv, 0, blockSize);
    }

    @Override
    protected void processCfb8Blocks(byte[] inputData, int offset, int length, byte[] outputData, int outOffset) throws Exception
    {
        // One byte per pass: the register is saved in tmpBuff and encrypted, and its byte 0 XORs
        // one input byte. The saved register is then shifted left by one byte, with that key
        // stream byte in the last slot; i stays 0 throughout.
        System.arraycopy(iv, 0, inputBuffer, 0, blockSize);
        byte[] tmpBuff = new byte[blockSize];
        int i = 0;

        while (length > 0) 
		{
          	System.arraycopy(inputBuffer, 0, tmpBuff, 0, blockSize);

        	processBlock();

        	outputData[outOffset++] = (byte)(inputBuffer[i] ^ inputData[offset++]);
        	length--;
        	inputBuffer[blockSize - 1] = inputBuffer[i];
       		System.arraycopy(tmpBuff, i + 1, inputBuffer, 0, blockSize - 1);
        }
        System.arraycopy(inputBuffer, 0, iv, 0, blockSize);
    }

    @Override
    protected void processOfbBlocks(byte[] inputData, int offset, int length, byte[] outputData, int outOffset) throws Exception
    {
        System.arraycopy(iv, 0, inputBuffer, 0, blockSize);
        int		blk;

        while (length > 0) 
		{
            processBlock();

            blk = Math.min(length, blockSize);

            for (int i = 0; i < blk; i++)
            {
            	// The output bytes overwrite the encrypted register, so the next block is
            	// encrypted from the previous output.
            	inputBuffer[i] ^= inputData[offset++];
            	outputData[outOffset++] = inputBuffer[i];
            	length--;
            }
        }
        System.arraycopy(inputBuffer, 0, iv, 0, blockSize);
    }

    @Override
    protected void processOfb8Blocks(byte[] inputData, int offset, int length, byte[] outputData, int outOffset) throws Exception
    {
   		System.arraycopy(iv, 0, inputBuffer, 0, blockSize);
		byte[] tmpBuff = new byte[blockSize];
        int		i = 0;

        while (length > 0) 
		{
          	System.arraycopy(inputBuffer, 0, tmpBuff, 0, blockSize);

        	processBlock();

        	// Like the byte-wide loop above, but the byte fed into the last slot is the output
        	// byte, not the key stream byte.
        	inputBuffer[blockSize - 1] = (byte)(inputBuffer[i] ^ inputData[offset++]);
        	outputData[outOffset++] = inputBuffer[blockSize - 1];
        	length--;
       		System.arraycopy(tmpBuff, i + 1, inputBuffer, 0, blockSize - 1);
        }
        System.arraycopy(inputBuffer, 0, iv, 0, blockSize);
    }

    @Override
    protected void processCtrBlocks(byte[] inputData, int offset, int length, byte[] outputData, int outOffset) throws Exception
    {
		// The whole range goes through one processBlock call, so inputBuffer is resized to exactly
		// length bytes and keeps that size for later calls.
		if (this.inputBuffer == null || this.inputBuffer.length != length)
		{
			this.inputBuffer = new byte[length];
		}

		System.arraycopy(inputData, offset, inputBuffer, 0, length);
		processBlock();
		System.arraycopy(inputBuffer, 0, outputData, outOffset, length);
    }

    /**
     * Returns the consumed output of bufferAndProcess, then the encryption of the zero-padded
     * second pending block, then the first pendingLength - blockSize bytes of the first block's
     * encryption. With blockSize 16 and pendingLength 20 that is consumed + 16 + 4 bytes.
     * processEcbBlocks updates iv, so the second block chains from the first.
     */
    protected byte[] encryptCts(byte[] input, int offset, int length) throws Exception
    {
    	byte[] pendingFirst = new byte[pendingLength + length];

        // CTS just needs to consume all but the last two blocks
        int consumed = bufferAndProcess(input, offset, length, pendingFirst, 0);

        // At least one byte past the first block must be pending; one block or less is rejected.
        if (pendingLength <= blockSize)
            throw new Exception("CTS require the plaintext to be longer than one block.");

        byte[] finalFirst = new byte[blockSize];
        processEcbBlocks(pendingBytes, 0, blockSize, finalFirst, 0);

        // pad final most significant block with zeros
        for (int i = pendingLength; i < pendingBytes.length; i++)
        {
            pendingBytes[i] = 0;
        }

        byte[] finalSecond = new byte[blockSize];
        processEcbBlocks(pendingBytes, blockSize, blockSize, finalSecond, 0);

        // return all buffers
    	byte[] retVal = new byte[pendingLength + consumed];
        System.arraycopy(pendingFirst, 0, retVal, 0, consumed);
        System.arraycopy(finalSecond, 0, retVal, consumed, blockSize);
        System.arraycopy(finalFirst, 0, retVal, consumed + blockSize, pendingLength - blockSize);

        return retVal;
    }

    @Override
    protected void processCtsBlocks(byte[] inputData, int offset, int length, byte[] outputData, int outOffset) throws Exception
    {
        int blk;

        for (; length > 0; length -= blk) 
		{
			// counter is the read position inside the current key stream block, and 0 means iv
			// must be encrypted into a fresh block. With blockSize 16, counter 10 and length 20, 6
			// bytes finish the block and iv is incremented. A new block then supplies 14 bytes,
			// leaving counter at 14.
			if (counter == 0) 
			{
                System.arraycopy(iv, 0, inputBuffer, 0, blockSize);
                processBlock();
            }   

            // position inside the current key stream block
            int pos = counter;
            blk = (blockSize - counter);

            if (blk > length)
            {
                blk = length;
                counter += length;
            }
            else
            {
                incrementCounter(iv);
                counter = 0;
            }

            for (int i = pos; i < pos + blk; i++)
            {
            	outputData[outOffset++] = (byte)(inputBuffer[i] ^ inputData[offset++]);
            }
        }
    }

 	@Override
 	public byte[] transform(byte[] input, int offset, int length) throws Exception
	{
		if (offset + length > input.length)
		{
			throw new Exception("Offset and length combination goes beyond bounds of array.");
		}

    	if (streaming)
    	{
	        byte[] outBuff = new byte[length];
	        processCtrBlocks(input, offset, length, outBuff, 0);
			return outBuff;
	    }
	    else if (cipherMode == 5)
	    {
	    	return encryptCts(input, offset, length);
	    }
	    else
	    {
	    	byte[] inputData = input;
	    	byte[] tmp = null;
	        int inputLen = length;
	        // pad first holds the bytes past whole blocks; cipherMode 3 skips all padding and
	        // length checks.
	        int pad = length % blockSize;

	        if (cipherMode != 3)
	        {
	            if (pad > 0 && (padMode == 1) && (cipherMode != 4) && (cipherMode != 6))
	            {
	                throw new Exception("Length is not a multiple of InputBlockSize and Padding is set to None.");
	            }

	            if (padMode != 1)
	            {
	                // pad becomes 1 to blockSize, so input that is already whole blocks gains a
	                // full extra block; with blockSize 16, length 20 gives pad 12 and inputLen 32.
	                pad = blockSize - pad;

	                if (pad > 0)
	                {
	                    inputLen = length + pad;
		                inputData = new byte[inputLen];
		                System.arraycopy(input, offset, inputData, 0, length);

	                    byte padValue = 0;

	                    // padMode 2 fills every pad byte with the count, 4 uses zeros with the
	                    // count last, 5 uses random bytes with the count last, and any other mode
	                    // pads with zeros.
	                    if (padMode == 2 || padMode == 4 || padMode == 5)
	                        padValue = (byte)pad;

	                    tmp = null;

	                    if (padMode == 5)
	                    {
                            if (!ProviderSettings.allowWeakAlgorithms)
                                throw new ProtocolException(702, "ISO10126 is deprecated.");

	                        tmp = CryptoFactory.randomBytes(blockSize);
	                    }

	                    for (; length < inputLen; length++)
	                    {
	                        byte value = padValue;

	                        // every byte but the last one
	                        if (length < inputLen - 1)
	                        {
	                            value = (padMode == 4) ? 0 : padValue;

	                            if (padMode == 5)
	                                value = tmp[length % blockSize];
	                        }

	                        inputData[length] = value;
	                    }
	                    offset = 0;
	                }
	            }
	        }
	        byte[] retBuffer = new byte[inputLen];
	        processBlocks(inputData, offset, inputLen, retBuffer, 0);

	        return retBuffer;
	    }
	}

    /**
     * Must transform inputBuffer in place; every loop above reads its result back from that
     * buffer.
     */
    protected abstract void processBlock() throws Exception;

    public void initialize(byte[] keyBytes, byte[] vector, int mode) throws ProtocolException
    {

    }

}
