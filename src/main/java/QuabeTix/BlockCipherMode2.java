/*
 * Supplies the per-mode loops and the transform entry point for ciphers whose only duty is
 * cryptBlock, which must transform the shared inputBuffer in place. transform checks bounds, sends
 * streaming ciphers straight to processCtrBlocks and cipherMode 5 to encryptCts, enforces block
 * alignment for the other modes, runs processBlocks and then strips padding. The loops share
 * inputBuffer and iv. Most feedback loops load iv at the start and write the final register back
 * into iv, so successive calls continue one chain.
 */
package QuabeTix;

abstract class BlockCipherMode2 extends BlockCipherMode {

	protected BlockCipherMode2(byte[] iv, int rounds, int BlockSize,
			int roundBits, int cipherMode, int paddingMode) {
		super(iv, rounds, BlockSize, roundBits, cipherMode, paddingMode);
	}

	@Override
	protected void processCbcBlocks(byte[] input, int offset, int length,
			byte[] output, int outputOffset) throws Exception {
		while (length > 0) {
			// Each block is copied in, transformed by cryptBlock and copied out with no chaining.
			// Every pass copies a whole block, so length must be a multiple of blockSize.
			System.arraycopy(input, offset, inputBuffer, 0, blockSize);
			offset += blockSize;
			cryptBlock();
			System.arraycopy(inputBuffer, 0, output, outputOffset, blockSize);
			outputOffset += blockSize;
			length -= blockSize;
		}
	}

	@Override
	protected void processEcbBlocks(byte[] input, int offset, int length,
			byte[] output, int outputOffset) throws Exception {

		while (length > 0) {
			// The block is transformed before the XOR with iv, and iv then takes the raw input
			// block. With blockSize 8, block 2's output is cryptBlock(in2) XOR in1.
			System.arraycopy(input, offset, inputBuffer, 0, blockSize);
			cryptBlock();

			for (int b = 0; b < blockSize; b++, offset++) {
				inputBuffer[b] ^= iv[b];
				iv[b] = input[offset];
			}
			System.arraycopy(inputBuffer, 0, output, outputOffset, blockSize);
			outputOffset += blockSize;
			length -= blockSize;
		}
	}

	@Override
	protected void processCfbBlocks(byte[] input, int offset, int length,
			byte[] output, int outputOffset) throws Exception {
		// The register starts as iv and inputBuffer is never refilled from input. So each
		// keystream block is cryptBlock applied to the previous one, and the data never feeds
		// back.
		System.arraycopy(iv, 0, inputBuffer, 0, blockSize);

		while (length > 0) {
			cryptBlock();

			// A short last chunk uses only its first replen keystream bytes. length is decremented
			// inside the for loop, which is what ends the while.
			int replen = Math.min(length, blockSize);

			for (int b = 0; b < replen; b++, offset++, outputOffset++, length--) {
				byte inputByte = inputBuffer[b];
				output[outputOffset] = (byte) (input[offset] ^ inputByte);

			}
		}

		// The last keystream block becomes the next call's starting register.
		System.arraycopy(inputBuffer, 0, iv, 0, blockSize);
	}

	@Override
	protected void processCfb8Blocks(byte[] input, int offset, int length,
			byte[] output, int outputOffset) throws Exception {
		System.arraycopy(iv, 0, inputBuffer, 0, blockSize);
		// holdingBytes keeps the register from before cryptBlock so it can be shifted left by one
		// byte afterwards.
		byte[] holdingBytes = new byte[blockSize];
		while (length > 0) {
			System.arraycopy(inputBuffer, 0, holdingBytes, 0, blockSize);
			cryptBlock();
			byte inputByte = inputBuffer[0];
			output[outputOffset] = (byte) (input[offset] ^ inputByte);
			// Only byte 0 of the encrypted register is used. It becomes the new last byte, and the
			// saved bytes 1 to blockSize - 1 move down into positions 0 to blockSize - 2, so the
			// register shifts in its own keystream byte.
			inputBuffer[blockSize - 1] = inputBuffer[0];
			length--;
			System.arraycopy(holdingBytes, 1, inputBuffer, 0, blockSize - 1);
			outputOffset++;
			offset++;
		}
		System.arraycopy(inputBuffer, 0, iv, 0, blockSize);
	}

	@Override
	protected void processOfb8Blocks(byte[] input, int offset, int length,
			byte[] output, int outputOffset) throws Exception {
		System.arraycopy(iv, 0, inputBuffer, 0, blockSize);
		byte[] holdingBytes = new byte[blockSize];

		byte outputByte;
		while (length > 0) {
			System.arraycopy(inputBuffer, 0, holdingBytes, 0, blockSize);
			cryptBlock();
			outputByte = (byte) (inputBuffer[0] ^ input[offset]);
			// Here the input byte, not the keystream byte, is shifted into the last register
			// position. The saved pre-encryption bytes 1 onward then fill the other positions.
			inputBuffer[blockSize - 1] = input[offset];
			output[outputOffset] = outputByte;
			length--;
			System.arraycopy(holdingBytes, 1, inputBuffer, 0, blockSize - 1);
			outputOffset++;
			offset++;
		}
		System.arraycopy(inputBuffer, 0, iv, 0, blockSize);
	}

	@Override
	protected void processOfbBlocks(byte[] input, int offset, int length,
			byte[] output, int outputOffset) throws Exception {
		System.arraycopy(iv, 0, inputBuffer, 0, blockSize);

		while (length > 0) {
			cryptBlock();

			int replen = Math.min(length, blockSize);
			for (int b = 0; b < replen; b++, offset++, outputOffset++, length--) {
				byte outputByte = (byte) (inputBuffer[b] ^ input[offset]);
				// Each keystream byte is replaced by the input byte it masked, so the next
				// cryptBlock runs on this chunk of input. A short last chunk leaves the rest of
				// the old keystream in the register.
				inputBuffer[b] = input[offset];
				output[outputOffset] = outputByte;
			}
		}
		System.arraycopy(inputBuffer, 0, iv, 0, blockSize);
	}

	@Override
	protected void processCtrBlocks(byte[] input, int offset, int length,
			byte[] output, int outputOffset) throws Exception {
		// The whole range goes through a single cryptBlock call, so cryptBlock must accept any
		// length here. Afterwards inputBuffer's size equals the last length passed, not blockSize.
		if (inputBuffer == null || inputBuffer.length != length) {
			inputBuffer = new byte[length];
		}
		System.arraycopy(input, offset, inputBuffer, 0, length);
		cryptBlock();

		System.arraycopy(inputBuffer, 0, output, outputOffset, length);
	}

	protected byte[] encryptCts(byte[] input, int offset, int length)
			throws Exception {
		byte[] output = new byte[pendingLength + length];
		int written = bufferAndProcess(input, offset, length, output, 0);
		// More than one block must be pending. With blockSize 8 and 13 pending bytes, the tail
		// after the first block is 5 bytes.
		if (pendingLength <= blockSize) {
			throw new Exception(
					"CTS require the cipher text to be longer than one block.");
		}

		// Keep the original IV so it can be restored afterwards.
		byte[] originalIv = new byte[blockSize];
		System.arraycopy(iv, 0, originalIv, 0, blockSize);

		// iv temporarily becomes the tail zero-padded to a block, which processEcbBlocks XORs into
		// the transformed first block. With 13 pending bytes, iv[0..4] holds the tail and iv[5..7]
		// are zero.
		System.arraycopy(pendingBytes, blockSize, iv, 0, pendingLength
				- blockSize);

		for (int i = pendingLength - blockSize; i < blockSize; i++) {
			iv[i] = 0;
		}
		byte[] lastEnc = new byte[blockSize];
		processEcbBlocks(pendingBytes, 0, blockSize, lastEnc, 0);

		// Restores iv, which processEcbBlocks overwrote with the input block.
		System.arraycopy(originalIv, 0, iv, 0, blockSize);

		byte[] lastBlock = new byte[blockSize];
		System.arraycopy(pendingBytes, blockSize, lastBlock, 0, pendingLength
				- blockSize);

		// The last block is the tail followed by the trailing bytes of lastEnc. With 13 pending
		// bytes and blockSize 8, that is 5 tail bytes then lastEnc[5..7].
		System.arraycopy(lastEnc, pendingLength - blockSize, lastBlock,
				pendingLength - blockSize, 2 * blockSize - pendingLength);
		byte[] lastBlockEnc = new byte[blockSize];
		processEcbBlocks(lastBlock, 0, blockSize, lastBlockEnc, 0);

		byte[] newOutput = new byte[pendingLength + written];

		System.arraycopy(output, 0, newOutput, 0, written);
		// The order is full blocks already written, then the transformed last block, then the
		// first pendingLength - blockSize bytes of lastEnc. That totals exactly written +
		// pendingLength bytes.
		System.arraycopy(lastBlockEnc, 0, newOutput, written, blockSize);
		System.arraycopy(lastEnc, 0, newOutput, written + blockSize,
				pendingLength - blockSize);
		return newOutput;
	}

	@Override
	protected void processCtsBlocks(byte[] input, int offset, int length,
			byte[] output, int outputOffset) throws Exception {

		while (length > 0) {
			// Each pass transforms a copy of iv and then increments iv, so only the counter passes
			// through cryptBlock. A short final chunk uses replen bytes and still advances the
			// counter.
			System.arraycopy(iv, 0, inputBuffer, 0, blockSize);

			cryptBlock();
			int replen = (length < blockSize) ? length : blockSize;
			for (int b = 0; b < replen; b++, offset++, outputOffset++) {
				byte inputByte = inputBuffer[b];
				output[outputOffset] = (byte) (input[offset] ^ inputByte);
			}
			length -= replen;

			// Advance the counter block.
			incrementCounter(iv);

		}

	}

	@Override
	public byte[] transform(byte[] input, int offset, int length)
			throws Exception {
		if (offset + length > input.length) {
			throw new Exception(
					"Offset and length combination goes beyond bounds of array.");
		} else if (streaming) {
			// Streaming ciphers skip both the alignment check and unpadding.
			byte[] output = new byte[length];
			// It doesn't matter if offset or length is not blockSize
			// length aligned.
			processCtrBlocks(input, offset, length, output, 0);
			return output;
		}

		else if (cipherMode == 5) {
			return encryptCts(input, offset, length);
		}
		// Mode 3, and modes 4 and 6 without padding, accept any length.
		// Otherwise length must be aligned to the blockSize
		if (cipherMode != 3
				&& (cipherMode != 4 || padMode != 1)
				&& (cipherMode != 6 || padMode != 1)
				&& (length % blockSize != 0)) {
			throw new Exception("Length must be a multiple of InputBlockSize.");
		}

		byte[] output = new byte[length];

		processBlocks(input, offset, length, output, 0);
		// UnPadding
		int pad = 0;
		// Mode 3 output is never unpadded. padModes 2, 4 and 5 read the pad count from the last
		// byte, padMode 3 counts trailing zero bytes, and other modes remove nothing. Example: 16
		// bytes ending in 0x04 with padMode 2 return 12 bytes.
		if (cipherMode != 3) {
			switch (padMode) {
			case 2:
			case 4:
			case 5:
				// The byte is signed, so a last byte of 0x80 or above gives a negative pad, which
				// the range check below rejects.
				pad = output[length - 1];
				break;
			case 3:
				// Count the trailing zero bytes.
				while (length > pad
						&& (output[length - (pad + 1)] == (byte) 0x00))
					pad++;
				break;
			default:
				break;
			}

			if (pad < 0 || pad > length) {
				throw new ProtocolException(
						"Invalid padding. This may be an indication that the key is incorrect.");
			} else if (pad > 0) {
				byte[] withoutPadding = new byte[length - pad];
				System.arraycopy(output, 0, withoutPadding, 0, length - pad);
				output = withoutPadding;
			}
		}

		return output;

	}

	/**
	 * Must leave its result in inputBuffer, since every loop reads the output back from there.
	 */
	protected abstract void cryptBlock() throws Exception;

	public void initState(byte[] key, byte[] iv, byte[] aad, int mode)
			throws ProtocolException {
	}
}
