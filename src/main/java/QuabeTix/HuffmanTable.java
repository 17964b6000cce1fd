package QuabeTix;

class HuffmanTable {
	/**
	 * Lookup table indexed by the leading 9 bits of a code. Each entry has following format:
	 * Bit 3-0: The code length, or for a second-level reference the number of bits to read.
	 * Remaining bits: The symbol, or, if the entry is negative, the negated base of the second-level lookup.
	 */
	private short[] table;

	/**
	 * The fixed literal/length code: 144 codes of 8 bits, 112 of 9, 24 of 7 and 8 of 8.
	 */
	static HuffmanTable fixedLiteralTable(){
		try {
			int i = 0;
			byte[] huffLengths = new byte[288];
			for (i = 0; i < 144; i++) {
                huffLengths[i] = 8;
			}
			for (; i < 256; i++) {
                huffLengths[i] = 9;
			}
			for (; i < 280; i++) {
                huffLengths[i] = 7;
			}
			for (; i < 288; i++) {
                huffLengths[i] = 8;
			}

			return new HuffmanTable(huffLengths);
		} catch (ProtocolException error) {
			// Only the "lengths don't add up" error (101) is turned into a null result. Other
			// errors propagate.
			if (error.getErrorCode() != 101)
                throw error;

			return null;
		}
	}

	static HuffmanTable fixedDistanceTable(){
		try {
			byte[] huffLengths = new byte[32];
			for (int i = 0; i < 32; i++) {
                huffLengths[i] = 5;
			}

			return new HuffmanTable(huffLengths);
		} catch (ProtocolException error) {
			if (error.getErrorCode() != 101)
                throw error;

			return null;
		}
	}

	HuffmanTable(byte[] lengths) throws ProtocolException {
        buildTable(lengths);
	}

	/**
	 * Builds a two-level table. Codes are left-aligned in 16 bits, and indexes are bit-reversed
	 * because the stream is read LSB-first.
	 */
	private void buildTable(byte[] lengths) throws ProtocolException{

		int[] bitLengthCount = new int[16];
		for (int i = 0; i < 16; i++) {
            bitLengthCount[i] = 0;
		}

		int[] nextCode = new int[16];
		for (int i = 0; i < 16; i++) {
            nextCode[i] = 0;
		}

		for (int i = 0; i < lengths.length; i++) {
			if (lengths[i] > 0) {
                bitLengthCount[lengths[i]]++;
			}
		}

		int code = 0;
		int treeSize = 512;
		for (int bits = 1; bits <= 15; bits++) {
            nextCode[bits] = code;					// smallest code for bit length
			// Each code of this length takes 2^(16-bits) units of the 16-bit code space.
			code += bitLengthCount[bits] << (16 - bits);
			if (bits >= 10) {
				// codes longer than 9 bits need room in the second level
				int duplicatedBits = (code & 0x1ff80) - (nextCode[bits] & 0x1ff80);
				treeSize += (duplicatedBits >> (16 - bits));
			}
		}
		// A complete code ends exactly at 2^16, so the low 15 bits must be zero. An over-full set
		// fails here, and so does an empty literal/length set (257 or more lengths); an empty or
		// single 1-bit distance code stays allowed, as RFC 1951 permits.
		if ((code & 0x7fff) != 0 || code > 1 << 16 || (code == 0 && lengths.length > 256)) {
			// the code lengths must fill the code space exactly
			throw new ProtocolException(101, "Code lengths don't add up ");
		}

		table = new short[treeSize];

		int baseCode = 512;
		for (int bits = 15; bits >= 10; bits--) {
            int cStart = code & 0x1ff80;			// leading 9 bits of the code
			code -= bitLengthCount[bits] << (16 - bits);
            int treeOffset = code & 0x1ff80;

			for (int cLength = treeOffset; cLength < cStart; cLength += 1 << 7) {
				int prefix = HuffmanEncoder.reverseBits(cLength);
				// The entry stores the negated start of the second-level block plus the number of
				// bits to peek.
				table[prefix] = (short) (-baseCode << 4 | bits);	// -baseCode to indicate second level
				int addSize = 1 << (bits - 9);
				baseCode += addSize;
			}
		}

		for (int i = 0; i < lengths.length; i++) {
            int bits = lengths[i];
			if (bits == 0)
                continue;

			int ncode = nextCode[bits];
			int prefix = HuffmanEncoder.reverseBits(ncode);

			if (bits <= 9) {
				// fill every first-level entry that starts with this code
				do {
					table[prefix] = (short) (i << 4 | bits);
					// Short codes repeat every 2^bits entries across all 512 prefixes.
					prefix += 1 << bits;
				} while (prefix < 512);
			} else {
				// fill the second-level entries, using the
				// offset and size stored in the first level
				int bitBase = 1 << (table[prefix & 511] & 15);
				int extraOffset = -(table[prefix & 511] >> 4);
				do {
					table[prefix >> 9 | extraOffset] = (short) (i << 4 | bits);
					prefix += 1 << bits;
				} while (prefix < bitBase);
			}
			nextCode[bits] = ncode + (1 << (16 - bits));		// next code of this length

		}
	}

	/**
	 * Returns -1 if too few bits remain to finish a code. The caller must then supply more input
	 * and retry.
	 */
	public int decodeSymbol(BitBuffer input){

        int lookahead = input.peekBits(9);
        if (lookahead >= 0) {
            short sym = table[lookahead];
            if (sym >= 0) { // 1st level, no second read.
                input.skipBits(sym & 15);
                return sym >> 4;
            }

            int secondLevelOffset = -(sym >> 4);
            lookahead = input.peekBits(sym & 15);
            if (lookahead >= 0) { // 2nd level, no overflow
                sym = table[lookahead >> 9 | secondLevelOffset];
                input.skipBits(sym & 15);
                return sym >> 4;
            }

            // Fewer bits remain than a full second-level peek needs. The code is resolved from the
            // bits available, if it is short enough.
            int bits = input.getBitCount();
            lookahead = input.peekBits(bits);
            sym = table[lookahead >> 9 | secondLevelOffset];
            if ((sym & 15) > bits) { // underflow
                return -1;
            }

            input.skipBits(sym & 15);
            return sym >> 4;
        }
        else {
            int bits = input.getBitCount();
            lookahead = input.peekBits(bits);
            short sym = table[lookahead];
            if (sym >= 0 && (sym & 15) <= bits) {
                input.skipBits(sym & 15);
                return sym >> 4;
            }

            return -1;
        }
	}
}
