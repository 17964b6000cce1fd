/*
 * Builds length-limited canonical Huffman codes from symbol frequencies and writes symbols through
 * a BitBuffer2. buildCodes merges MinHeap nodes into a tree and reads each leaf's depth as its
 * code length. It caps lengths at maxLength by redistributing leaves, then assigns canonical codes
 * stored bit-reversed. If fewer than two symbols have nonzero frequency, one symbol gets length 1
 * instead. Callers fill frequencies, call buildCodes and setOutput, then writeSymbol.
 */
package QuabeTix;

class HuffmanEncoder {
	public byte maxLength = 15;
	public short[] frequencies;
	public short[] codes;
	public byte[] codeLengths;
	private BitBuffer2 output = null;

	/**
	 * reverseTable maps each 4-bit value to the same bits in reverse order, for example 1 to 8 and
	 * 3 to 12.
	 */
	static private byte[] reverseTable = new byte[16];
	static {
		reverseTable[0] = 0;
		reverseTable[1] = 8;
		reverseTable[2] = 4;
		reverseTable[3] = 12;

		// Input bit 2 becomes output bit 1 and input bit 3 becomes bit 0. So entries 4 to 15 add
		// 2, 1 or 3 to the entry for the low two bits, for example entry 12 = 0 + 3.
		for (int i = 0; i < 4; ++i) {
			reverseTable[i + 4] = (byte) ((reverseTable[i] + 2) & 0xF);
			reverseTable[i + 8] = (byte) ((reverseTable[i] + 1) & 0xF);
			reverseTable[i + 12] = (byte) ((reverseTable[i] + 3) & 0xF);
		}
	}

	/**
	 * Reverses 16 bits by reversing each nibble and swapping nibble positions, so 0x0001 gives
	 * 0x8000. code >> 12 is used unmasked as an index, so code must lie in 0 to 0xFFFF.
	 */
	public static short reverseBits(int code) throws RuntimeException {
		int ret = (reverseTable[(code >> 0) & 0xF] << 12)
				| (reverseTable[(code >> 4) & 0xF] << 8)
				| (reverseTable[(code >> 8) & 0xF] << 4);

		ret |= reverseTable[code >> 12] & 0xF;

		return (short) ret;
	}

	public HuffmanEncoder(int symbolCount, int maxCodeLength) {
		maxLength = (byte) maxCodeLength;
		frequencies = new short[symbolCount];
		codes = new short[symbolCount];
		codeLengths = new byte[symbolCount];
		for (int i = 0; i < symbolCount; ++i) {
			frequencies[i] = 0;
			codes[i] = 0;
			codeLengths[i] = 0;
		}
	}

	/**
	 * MinHeap raises error 132 when fewer than two frequencies are nonzero. Only that error falls
	 * back to markSingleSymbol; every other error propagates.
	 */
	public void buildCodes() throws ProtocolException {
		try {
			HuffmanNode root = buildTree(frequencies);
			root.assignLengths(codeLengths, 0);
			short[] leafCount = countLengths(codeLengths);
			assignCodes(codeLengths, leafCount);
		} catch (ProtocolException ex) {
			if (ex.getErrorCode() != 132) {
				throw ex;
			}

			markSingleSymbol();
		}
	}

	public void setOutput(BitBuffer2 output) {
		this.output = output;
	}

	public void writeSymbol(int symbol) {
		this.output.writeBits(codes[symbol], this.codeLengths[symbol]);
	}

	/**
	 * Scans back to the last symbol with a nonzero length. It returns 1 even when every length is
	 * 0.
	 */
	public int usedLength() {
		int i = codeLengths.length - 1;
		while (codeLengths[i] == 0 && i > 0) {
			--i;
		}

		return i + 1;
	}

	/**
	 * Walks overflow depths from deepest up to maxLength + 1. between carries leaves from deeper
	 * levels, halved per level, and an odd carry raises error 199.
	 */
	private int overflowSum(byte[] leafOverflowCount)
			throws ProtocolException {
		int between = 0;
		int overflowSum = 0;
		for (int i = maxLength + 100 - 1; i >= maxLength + 1; --i) {
			if ((between % 2 != 0)) {
				throw new ProtocolException(
						199,
						"Uneven overflow.");
			}

			between /= 2;
			overflowSum += between + leafOverflowCount[i];
			between += leafOverflowCount[i];
		}

		return overflowSum;
	}

	private short[] countLengths(byte[] codeLengths) throws ProtocolException {
		// Overflowed depths must stay below maxLength + 100 to index leafOverflowCount.
		byte[] leafOverflowCount = new byte[maxLength + 100];
		for (int i = 0; i < maxLength + 100; ++i) {
			leafOverflowCount[i] = 0;
		}

		short[] leafCount = new short[maxLength + 1];
		for (int i = 0; i <= maxLength; ++i) {
			leafCount[i] = 0;
		}

		boolean overflow = false;
		for (int i = 0; i < codeLengths.length; ++i) {
			if ((codeLengths[i] > maxLength)) {
				// Clamp overlong codes to maxLength and count how far
				// they overflowed.
				leafOverflowCount[codeLengths[i]]++;
				codeLengths[i] = maxLength;
				overflow = true;
			}

			// Counts symbols per length after clamping; symbols with no code land in leafCount[0].
			++leafCount[codeLengths[i]];
		}

		if (overflow) {
			limitLengths(codeLengths, leafCount, overflowSum(leafOverflowCount));
		}

		return leafCount;
	}

	private void limitLengths(byte[] codeLengths, short[] leafCount,
			int overflowSum) throws ProtocolException {
		// Searches down from maxLength - 1 for a length holding a leaf and pushes it one level
		// deeper, repeating while overflow remains. Each move subtracts 2^(maxLength - old
		// length); with maxLength 15, moving a leaf from 14 to 15 subtracts 2.
		for (int stop = maxLength - 1; ; --stop) {
			if (leafCount[stop] == 0) {
				continue;
			}

			do {
				--leafCount[stop];
				++stop; // Next deeper length with room for a leaf.
				leafCount[stop]++; // One leaf at that length.
				overflowSum -= (1 << (maxLength - (stop - 1)));
			} while ((overflowSum > 0) && (stop < maxLength));

			if (overflowSum <= 0) {
				// A negative remainder moves half of it from maxLength
				// to maxLength - 1.
				if (overflowSum < 0) {
					leafCount[maxLength] += overflowSum / 2;
					leafCount[maxLength - 1] -= overflowSum / 2;
				}

				// Lengths are reassigned by frequency rank. A fresh heap yields symbols least
				// frequent first, and they take the longest lengths, counted down from maxLength.
				try {
					MinHeap heap = new MinHeap(frequencies, frequencies.length);
					for (int len = maxLength; len >= 1; --len) {
						for (int count = 0; count < leafCount[len]; ++count) {
							codeLengths[heap.extractMin().symbol] = (byte) len;
						}
					}
				} catch (ProtocolException ex) {
					if (ex.getErrorCode() == 132) {
						throw new ProtocolException(
								199,
								"Unexpected trivial heap.");
					} else {
						throw ex;
					}
				}

				return;
			}
		}
	}

	private void assignCodes(byte[] codeLengths, short[] leafCount)
			throws ProtocolException {
		// Length 0 means the symbol has no code, so it takes no code space.
		leafCount[0] = 0;
		int code = 0;
		int[] calculatedBounds = new int[maxLength + 1];

		// Calculate the minimum bounds for the code lengths. calculatedBounds
		// will be filled with the lowest code of each bit length.
		code = 0;
		// Codes are laid out left-aligned in 16 bits, each length-len code taking 2^(16 - len) of
		// the space, so a complete code set sums to exactly 0x10000. Two symbols of length 1 start
		// at 0x0000 and 0x8000.
		for (int len = 1; len <= maxLength; ++len) {
			calculatedBounds[len] = code;
			code += leafCount[len] << (16 - len);
		}

		if (code != 0x10000) {
			throw new ProtocolException(
					199,
					"Codes do not add up");
		}

		for (int i = 0; i < codeLengths.length; ++i) {
			if (codeLengths[i] == 0) {
				continue;
			}

			// Store each code bit-reversed.
			codes[i] = reverseBits(calculatedBounds[codeLengths[i]]);
			// Symbols of equal length get consecutive codes in index order. Reversing the
			// left-aligned value puts a code's bits into the low len bits that writeSymbol passes
			// to writeBits.
			calculatedBounds[codeLengths[i]] += 1 << (16 - codeLengths[i]);
		}
	}

	/**
	 * Repeatedly merges the two lightest nodes. The heap rejects fewer than two leaves, so the
	 * root always has children.
	 */
	private HuffmanNode buildTree(short[] frequencies)
			throws ProtocolException {
		MinHeap heap = new MinHeap(frequencies, frequencies.length);
		while (heap.size > 1) {
			HuffmanNode small1 = heap.extractMin();
			HuffmanNode small2 = heap.extractMin();
			HuffmanNode tree = new HuffmanNode(small1, small2);
			heap.insert(tree);
		}

		return heap.extractMin();
	}

	/**
	 * Gives length 1 to the first symbol with a nonzero frequency, or to symbol 0 if all are zero.
	 * Its code stays 0.
	 */
	private void markSingleSymbol() {
		int nonZeroSymbolIndex = 0;
		while (nonZeroSymbolIndex < frequencies.length
				&& frequencies[nonZeroSymbolIndex] == 0) {
			++nonZeroSymbolIndex;
		}

		if (nonZeroSymbolIndex != frequencies.length) {
			codeLengths[nonZeroSymbolIndex] = (byte) 1;
		} else {
			codeLengths[0] = 1;
		}
	}
}
