/*
 * Decompresses DEFLATE data step by step: callers append compressed bytes with setInput and pull
 * decompressed bytes with inflate. inflate drains a 32768-byte SlidingWindow and calls
 * decodeBlockHeader to refill it. decodeBlockHeader is a state machine on blockState that reads
 * each block header, then either copies a stored block or passes a fixed or dynamic Huffman block
 * to decodeHuffman. decodeHuffman keeps its own state for the literal, length and distance steps.
 * When input runs short, both states are kept, so the next call resumes at the same step. Every
 * constructor refills the static length and distance tables.
 */
package QuabeTix;

public class DeflateInflater
{
	/**
	 * Indexed by length symbol minus 257, this holds a base match length, to which
	 * lengthExtraBits[i] further input bits are added.
	 */
	protected static int lengthBase[] = new int[29];

	protected static int lengthExtraBits[] = new int[29];

	/**
	 * Indexed by distance symbol; entries 0 to 29 are filled, each a base distance extended by
	 * distanceExtraBits[i] input bits.
	 */
	protected static int distanceBase[] = new int[32];

	protected static int distanceExtraBits[] = new int[32];


	/**
	 * Step within a Huffman block: 10 reads literals or a length symbol, 11 reads the length's
	 * extra bits, 12 reads the distance symbol, and 13 reads the distance's extra bits and does
	 * the copy.
	 */
	int state;
	/**
	 * Holds the length's extra-bit count first, then is reused for the distance's.
	 */
	int extraLengthBits = 0;
	int copyLength = 0;
	int copyDistance = 0;
	/**
	 * Bytes of the current stored block still to be copied.
	 */
	int storedLength = 0;
	/**
	 * Set from the first header bit; once that block ends, the next header read moves blockState
	 * to 7 instead of reading on.
	 */
	private boolean lastBlock = false;
	private HuffmanTable literalTree;
	private HuffmanTable distanceTree;
	private DynamicHuffmanHeader dynamicTreeReader;
	protected int inputBytes;
	protected int outputBytes;

	protected BitBuffer inputBuffer;
	protected SlidingWindow outputWindow;
	/**
	 * 0 means a header is due, 1 to 3 walk through a stored block, 6 reads a dynamic table header,
	 * 8 decodes Huffman data and 7 means the stream has ended.
	 */
	protected int blockState;

	public DeflateInflater()
	{
		initTables();
		inputBytes = 0;
		outputBytes = 0;
		inputBuffer = new BitBuffer();
		outputWindow = new SlidingWindow(32768);
		blockState = 0;
	}

	protected void initTables()
	{
		lengthBase[0] = 3;
		lengthBase[1] = 4;
		lengthBase[2] = 5;
		lengthBase[3] = 6;
		lengthBase[4] = 7;
		lengthBase[5] = 8;
		lengthBase[6] = 9;
		lengthBase[7] = 10;
		lengthBase[8] = 11;
		lengthBase[9] = 13;
		lengthBase[10] = 15;
		lengthBase[11] = 17;
		lengthBase[12] = 19;
		lengthBase[13] = 23;
		lengthBase[14] = 27;
		lengthBase[15] = 31;
		lengthBase[16] = 35;
		lengthBase[17] = 43;
		lengthBase[18] = 51;
		lengthBase[19] = 59;
		lengthBase[20] = 67;
		lengthBase[21] = 83;
		lengthBase[22] = 99;
		lengthBase[23] = 115;
		lengthBase[24] = 131;
		lengthBase[25] = 163;
		lengthBase[26] = 195;
		lengthBase[27] = 227;
		lengthBase[28] = 258;

		lengthExtraBits[0] = 0;
		lengthExtraBits[1] = 0;
		lengthExtraBits[2] = 0;
		lengthExtraBits[3] = 0;
		lengthExtraBits[4] = 0;
		lengthExtraBits[5] = 0;
		lengthExtraBits[6] = 0;
		lengthExtraBits[7] = 0;
		lengthExtraBits[8] = 1;
		lengthExtraBits[9] = 1;
		lengthExtraBits[10] = 1;
		lengthExtraBits[11] = 1;
		lengthExtraBits[12] = 2;
		lengthExtraBits[13] = 2;
		lengthExtraBits[14] = 2;
		lengthExtraBits[15] = 2;
		lengthExtraBits[16] = 3;
		lengthExtraBits[17] = 3;
		lengthExtraBits[18] = 3;
		lengthExtraBits[19] = 3;
		lengthExtraBits[20] = 4;
		lengthExtraBits[21] = 4;
		lengthExtraBits[22] = 4;
		lengthExtraBits[23] = 4;
		lengthExtraBits[24] = 5;
		lengthExtraBits[25] = 5;
		lengthExtraBits[26] = 5;
		lengthExtraBits[27] = 5;
		lengthExtraBits[28] = 0;

		distanceBase[0] = 1;
		distanceBase[1] = 2;
		distanceBase[2] = 3;
		distanceBase[3] = 4;
		distanceBase[4] = 5;
		distanceBase[5] = 7;
		distanceBase[6] = 9;
		distanceBase[7] = 13;
		distanceBase[8] = 17;
		distanceBase[9] = 25;
		distanceBase[10] = 33;
		distanceBase[11] = 49;
		distanceBase[12] = 65;
		distanceBase[13] = 97;
		distanceBase[14] = 129;
		distanceBase[15] = 193;
		distanceBase[16] = 257;
		distanceBase[17] = 385;
		distanceBase[18] = 513;
		distanceBase[19] = 769;
		distanceBase[20] = 1025;
		distanceBase[21] = 1537;
		distanceBase[22] = 2049;
		distanceBase[23] = 3073;
		distanceBase[24] = 4097;
		distanceBase[25] = 6145;
		distanceBase[26] = 8193;
		distanceBase[27] = 12289;
		distanceBase[28] = 16385;
		distanceBase[29] = 24577;

		distanceExtraBits[0] = 0;
		distanceExtraBits[1] = 0;
		distanceExtraBits[2] = 0;
		distanceExtraBits[3] = 0;
		distanceExtraBits[4] = 1;
		distanceExtraBits[5] = 1;
		distanceExtraBits[6] = 2;
		distanceExtraBits[7] = 2;
		distanceExtraBits[8] = 3;
		distanceExtraBits[9] = 3;
		distanceExtraBits[10] = 4;
		distanceExtraBits[11] = 4;
		distanceExtraBits[12] = 5;
		distanceExtraBits[13] = 5;
		distanceExtraBits[14] = 6;
		distanceExtraBits[15] = 6;
		distanceExtraBits[16] = 7;
		distanceExtraBits[17] = 7;
		distanceExtraBits[18] = 8;
		distanceExtraBits[19] = 8;
		distanceExtraBits[20] = 9;
		distanceExtraBits[21] = 9;
		distanceExtraBits[22] = 10;
		distanceExtraBits[23] = 10;
		distanceExtraBits[24] = 11;
		distanceExtraBits[25] = 11;
		distanceExtraBits[26] = 12;
		distanceExtraBits[27] = 12;
		distanceExtraBits[28] = 13;
		distanceExtraBits[29] = 13;
	}

	public boolean isFinished()
	{
		// True only after the final block has been seen and inflate has drained every decoded
		// byte.
		return blockState==7 && outputWindow.getTotalBytes() == 0;
	}
	public int getAvailableOutput()
	{
		return outputWindow.getTotalBytes();
	}
	public boolean needsInput()
	{
		return inputBuffer.isEmpty();
	}
	private boolean decodeHuffman()
	{
		int lenSymbol = 0;
		int distSymbol = 0;
		int controlVar = 0;
		// Decoding runs only while at least 258 bytes are free, the longest match
		// (lengthBase[28]), so a whole match fits.
		int freeSpace = outputWindow.getFreeSpace();

		while(freeSpace >= 258)
		{
			switch (state)
			{
				case 10:
					// Symbols 0 to 255 have no bits above the low byte and are written as literal
					// bytes; the loop ends on -1 (input exhausted), 256 or a length symbol.
					while(((controlVar = literalTree.decodeSymbol(inputBuffer)) & 0xFFFFFF00) == 0)
					{
						outputWindow.writeByte(controlVar);
						// Stops early, still in state 10, once fewer than 258 bytes are free, so
						// that inflate can drain output first.
						if(--freeSpace < 258)
							return true;
					}

					if(controlVar == -1)
						return false;

					// Symbol 256 closes the block; blockState 0 makes the next decodeBlockHeader
					// call read a new header.
					if(controlVar == 256)
					{
						this.blockState = 0;
						return true;
					}

					// Length symbols start at 257: for example, 265 gives index 8, base length 11
					// with 1 extra bit, so a length of 11 or 12.
					controlVar -= 257;
					this.copyLength = DeflateInflater.lengthBase[controlVar];
					this.extraLengthBits = DeflateInflater.lengthExtraBits[controlVar];
					this.state = 11;
					break;

				case 11:
					if(this.extraLengthBits > 0)
					{
						// peekBits followed by skipBits consumes the extra bits only once all of
						// them are buffered; if they are short, state stays 11 and the step is
						// retried on the next call.
						if((lenSymbol = inputBuffer.peekBits(this.extraLengthBits)) < 0)
							return false;

						this.copyLength += lenSymbol;
						inputBuffer.skipBits(this.extraLengthBits);
					}

					// Falls through on purpose, so the distance is decoded in the same pass.
					this.state = 12;
				case 12:
					if((distSymbol = this.distanceTree.decodeSymbol(inputBuffer)) == -1)
						return false;

					// For example, distance symbol 4 gives base 5 plus 1 extra bit, so a distance
					// of 5 or 6.
					this.copyDistance = DeflateInflater.distanceBase[distSymbol];
					this.extraLengthBits = DeflateInflater.distanceExtraBits[distSymbol];
					this.state = 13;
				case 13:
					// A match that does not fit returns true with state 13 kept, so the copy
					// happens after output has been drained.
					if(this.copyLength > freeSpace)
						return true;

					if(this.extraLengthBits > 0)
					{
						if((distSymbol = inputBuffer.peekBits(this.extraLengthBits)) < 0)
							return false;

						this.copyDistance += distSymbol;
						inputBuffer.skipBits(this.extraLengthBits);
					}

					outputWindow.copyFromHistory(this.copyLength, this.copyDistance);
					freeSpace -= this.copyLength;
					this.state = 10;
					break;
			}
		}

		return true;
	}
	protected boolean decodeBlockHeader() throws ProtocolException
	{
		try
		{
			if (this.blockState != 0)
			{
				switch (this.blockState)
				{
				case 1:
					// A stored block starts with a 16-bit length followed by its one's complement;
					// for example, a length of 5 must be followed by 0xFFFA.
					if((this.storedLength = inputBuffer.readBits(16)) == -1)
						return false;

					this.blockState = 2;
				case 2:

					int tmp2 = inputBuffer.readBits(16);
					if(tmp2 == -1)
						return false;

					if(tmp2 != (this.storedLength ^ 0xFFFF))
						throw new ProtocolException(101, "Bad length.");

					this.blockState = 3;
				case 3:
					// Copies as many stored bytes as readFrom takes now; the rest are copied on
					// later calls while blockState stays 3.
					int count = outputWindow.readFrom(inputBuffer, storedLength);
					storedLength -= count;

					if(this.storedLength==0)
					{
						this.blockState = 0;
						return true;
					}

					// Returns false when input is exhausted, so the caller supplies more before
					// the block continues.
					return !inputBuffer.isEmpty();

				case 6:
					// readHeader returns false while the dynamic table header is incomplete, which
					// leaves blockState at 6 so the read resumes later.
					if(!dynamicTreeReader.readHeader(inputBuffer))
						return false;

					literalTree = dynamicTreeReader.getLiteralDecoder();
					distanceTree = dynamicTreeReader.getDistanceDecoder();
					this.blockState = 8;
					// Falls through, so decoding of the new block starts at once.
					this.state = 10;
				case 8:
					return decodeHuffman();
				case 7:
					return false;
				default:
					throw new ProtocolException(199, "End of case statement!");
				}
			}
			else
			{
				// After the last block's end, no further header is read and the decoder reports
				// that it is done.
				if(lastBlock)
				{
					this.blockState = 7;
					return false;
				}

				int block = inputBuffer.readBits(3);
				if(block == -1)
					return false;

				// Bit 0 of the 3-bit header flags the last block; the other two bits pick stored
				// (0), fixed (1) or dynamic (2) coding.
				lastBlock = ((block & 0x01) == 1);
				block >>= 1;

				switch (block)
				{
				case 0:
					// Stored data starts on a byte boundary, so the rest of the current byte is
					// skipped.
					inputBuffer.alignToByte();
					this.blockState = 1;
					break;
				case 1:
					literalTree = HuffmanTable.fixedLiteralTable();
					distanceTree = HuffmanTable.fixedDistanceTable();
					this.state = 10;
					this.blockState = 8;
					break;
				case 2:
					this.blockState = 6;
					dynamicTreeReader = new DynamicHuffmanHeader();
					break;
				default:
					throw new ProtocolException(101, "Unknown block type.");
				}

			}
		}
		catch(Exception e)
		{
			// Any exception raised while decoding surfaces as this single error with code 101.
			throw new ProtocolException(101, "Error decoding compressed data.");
		}

		return true;
	}
	public void setInput(byte[] data, int offset, int length) throws ProtocolException
	{
		// Input can be appended at any time; decoding resumes from the bits already buffered.
		inputBuffer.append(data, offset, length);
		inputBytes += length;
	}
	public int inflate(byte[] buffer, int offset, int count) throws ProtocolException
	{
		// A non-positive count is rejected before any work is done.
		if(count <= 0)
			throw new ProtocolException(199, "Can't inflate <= 0 bytes of input!");

		int totalInfBytes = 0;

		do
		{
			// Pending output is drained first, so bytes decoded on the previous call are delivered
			// before any new decoding.
			int c = outputWindow.drainTo(buffer, offset, count);
			offset += c;
			totalInfBytes += c;
			outputBytes += c;
			count -= c;
			
			// Once the caller's buffer is full, decoding advances only while the window is empty,
			// so pending bytes stay queued and isFinished can become true right after the final
			// bytes are taken.
			if(count == 0)
			{
				while(outputWindow.getTotalBytes() <= 0 && decodeBlockHeader());
				break;
			}
		}
		while(decodeBlockHeader() || outputWindow.getTotalBytes() > 0);

		// May be less than count when input runs out; the rest comes after more setInput calls.
		return totalInfBytes;
	}
	public int getInputAvailable()
	{
		return inputBuffer.remainingBytes();
	}
	public byte[] takeOutput(int count)
	{
		// Clamped to the bytes left in the input buffer, so asking for more returns fewer.
		if(count > getInputAvailable())
			count = getInputAvailable();

		byte [] data = new byte[count];
		// Moves to a byte boundary first, then returns raw undecoded input bytes, not decompressed
		// output.
		inputBuffer.alignToByte();
		inputBuffer.readBytes(data, 0, count);
		return data;
	}
	public void throwEndedEarly()
	{
		throw new ProtocolException(150, "Deflated stream ends early.");
	}
}
