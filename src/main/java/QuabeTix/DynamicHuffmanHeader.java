/*
 * Parses the header of a DEFLATE dynamic-Huffman block and can resume when input runs short. Each
 * readHeader call continues from the saved phase and deliberately falls through the cases, reading
 * the literal count, the distance count, the code-length-code lengths and then the
 * run-length-coded code lengths. A read that returns -1 makes it return false with phase,
 * outputPos and state kept, so the next call picks up at the same point. After it returns true,
 * the two getters build the literal and distance tables from the split lengths.
 */
package QuabeTix;

public class DynamicHuffmanHeader {

  private int literalCount;
  private int distanceCount;
  private byte[] literalLengths;
  private byte[] distanceLengths;
  private byte[] lengthsBuffer;
  private byte[] codeLengthLengths;
  private HuffmanTable codeLengthDecoder;
  byte pendingByte = 0;

  int outputPos;
  int symbol;
  int state;
  int codeLengthCount;
  int phase;

  public DynamicHuffmanHeader() {
    CODE_LENGTH_ORDER = codeLengthOrder();
    phase = 0;
  }

  /**
   * This is the DEFLATE order in which the 3-bit code-length-code lengths arrive; the i-th value
   * read is stored at index order[i].
   */
  public int[] codeLengthOrder() {
    return new int[] { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
  }

  /**
   * State 6 means a new symbol must be decoded; state 7 means the symbol is known but its extra
   * repeat bits are not yet read, so a resumed call skips decoding. A short read yields -1, which
   * shows up as the minimum count minus one (3-1=2, 11-1=10). Symbol 18 with extra bits 5 writes
   * 16 zeros. Repeating past the array end, or a 16 at position 0, throws
   * ArrayIndexOutOfBoundsException, which readHeader turns into error 101.
   */
  boolean decodeCodeLengths(BitBuffer bits, byte[] lengths, HuffmanTable h)
			throws ArrayIndexOutOfBoundsException {
		while (outputPos < lengths.length) {
			if (state == 6) {
				symbol = h.decodeSymbol(bits);
				if (symbol == -1)
					return false;
				state = 7;
			}
			switch (symbol) {
			case 16:
				byte b = lengths[(outputPos - 1)];
				int k = 3 + bits.tryReadBits(2);
				if (k == 2)
					return false;
				state = 6;
				for (byte b1 = 0; b1 < k; b1++)
					lengths[(outputPos++)] = b;
				break;
			case 17:
				int i = 3 + bits.tryReadBits(3);
				if (i == 2)
					return false;
				state = 6;
				for (byte b2 = 0; b2 < i; b2++)
					lengths[(outputPos++)] = 0;
				break;
			case 18:
				int j = 11 + bits.tryReadBits(7);
				if (j == 10)
					return false;
				state = 6;
				for (int b3 = 0; b3 < j; b3++)
					lengths[(outputPos++)] = 0;
				break;
			default:
				lengths[(outputPos++)] = (byte) symbol;
				state = 6;
			}
		}
		return true;
	}

  public boolean readHeader(BitBuffer bits) throws ProtocolException {
		int k;
		try {
			// The cases have no breaks on purpose, so one call runs every remaining phase while
			// bits last.
			switch (phase) {
			case 0:
				k = bits.readBits(5);
				if (k == -1)
					return false;
				literalCount = (k + 257);
				phase = 1;
			case 1:
				k = bits.readBits(5);
				if (k == -1)
					return false;
				distanceCount = (k + 1);
				phase = 2;

				// The literal and distance lengths are decoded as one run, since a repeat code may
				// span both groups.
				lengthsBuffer = new byte[literalCount + distanceCount];
			case 2:
				k = bits.readBits(4);
				if (k == -1)
					return false;
				codeLengthCount = (k + 4);
				codeLengthLengths = new byte[19];
				outputPos = 0;
				phase = 3;
			case 3:
				while (outputPos < codeLengthCount) {
					k = bits.tryReadBits(3);
					if (k == -1)
						return false;
					// Entries whose index is not reached in the order stay 0, so those code-length
					// symbols get no code.
					codeLengthLengths[CODE_LENGTH_ORDER[outputPos]] = ((byte) k);
					outputPos += 1;
				}
				codeLengthDecoder = new HuffmanTable(codeLengthLengths);
				outputPos = 0;
				phase = 4;
				// Starting in state 6 makes decodeCodeLengths decode a fresh symbol first.
				state = 6;
			case 4:
				if (!decodeCodeLengths(bits, lengthsBuffer, codeLengthDecoder))
					return false;
				byte[] literals = new byte[literalCount];
				literalLengths = literals;
				distanceLengths = new byte[distanceCount];

				System.arraycopy(lengthsBuffer, 0, literalLengths, 0, literalLengths.length);
				System.arraycopy(lengthsBuffer, literalLengths.length, distanceLengths, 0, distanceLengths.length);
			}
		} catch (Exception ex) {
			// Any other failure, including an index out of range from a bad repeat code, becomes a
			// ProtocolException with code 101.
			if ((ex instanceof ProtocolException))
				throw ((ProtocolException) ex);
			throw new ProtocolException(101, "Error in file header");
		}
		return true;
	}

  public HuffmanTable getLiteralDecoder()
    throws ProtocolException
  {
    return new HuffmanTable(literalLengths
    );
  }

  public HuffmanTable getDistanceDecoder()
    throws ProtocolException
  {
    return new HuffmanTable(distanceLengths);
  }

  private static int[] CODE_LENGTH_ORDER = new int[19];

}
