/*
 * Compresses bytes with deflate-style LZ77 matching as a ByteFilter. Input is copied into a
 * 65535-byte scratch window, and each position is looked up through hash chains of its first three
 * bytes. The result goes to a DeflateEncoder as literals and (length, distance) matches; when the
 * encoder reports its block full, process writes the block into a bit buffer and drains it into
 * the caller's array. readyFlag is the next byte to encode and flushFlag the end of the filled
 * window. hashHead holds the newest position for each hash, and hashPrev links each position to
 * the previous one with the same hash, with -1 ending a chain. mode 1 or 3 makes process encode
 * everything left; mode 1 passes true to writeBlock, flushes the stream and moves to 2, while 3
 * returns to 0.
 */
package QuabeTix;

class DeflateCompressor extends ByteFilter {
    /**
     * 16384 entries match the 0x3fff mask used by hash, so every computed index falls inside
     * hashHead.
     */
    public static int HASH_SIZE = 16384;
    int maxMatchLength;
    int matchLength;
    int matchStart;
    /**
     * Chain-walk limits for levels 1 to 6; the default maxChain of 80 equals level 4.
     */
    private int[] maxChainLengths;
    int maxChain;
    DeflateEncoder blockWriter;
    short[] hashHead;
    short[] hashPrev;

    public DeflateCompressor() {
        this.maxChainLengths = new int[]{6, 20, 45, 80, 200, 1000};
        this.maxChain = 80;
        this.blockWriter = new DeflateEncoder();
        this.stream = new BitBuffer2();
        this.mode = 0;
        this.totalBytes = 0L;
        // Positions are stored as shorts and read back with & 0xffff, so 0xffff (a stored -1)
        // marks the end of a chain. Window indices therefore stay below 65535.
        this.scratch = new byte[65535];
        this.readyFlag = 0;
        this.flushFlag = 0;
        this.hashHead = new short[HASH_SIZE];

        int i;
        for(i = 0; i < HASH_SIZE; ++i) {
            this.hashHead[i] = -1;
        }

        this.hashPrev = new short[65535];

        for(i = 0; i < 65535; ++i) {
            this.hashPrev[i] = -1;
        }

        this.reset();
    }

    /**
     * The level is clamped to 1..6 before indexing, so 0 gives maxChain 6 and 9 gives 1000. A
     * longer chain tries more earlier candidates for each position.
     */
    public void setLevel(int level) {
        if (level < 1) {
            level = 1;
        }

        if (level > 6) {
            level = 6;
        }

        this.maxChain = this.maxChainLengths[level - 1];
    }

    /**
     * Pushes position onto the front of the chain for its hash. For example, bytes 1, 2, 3 hash to
     * (64 ^ 16 ^ 3) & 0x3fff = 83.
     */
    private void insertString(int first, int second, int third, int position) {
        int index = (first << 6 ^ second << 3 ^ third) & 0x3fff;
        short previous = this.hashHead[index];
        this.hashHead[index] = (short)position;
        this.hashPrev[position] = previous;
    }

    /**
     * Runs after the window bytes have been moved down by shift, but before readyFlag is reduced.
     * Entries pointing below shift refer to discarded bytes and become -1; the rest are lowered by
     * shift. For example, with shift 1000 a head of 1500 becomes 500 and a head of 800 becomes -1.
     */
    private void slideWindow(int shift) {
        int position;
        int i;
        for(i = 0; i < HASH_SIZE; ++i) {
            position = this.hashHead[i] & '\uffff';
            if (position != '\uffff') {
                if (position < shift) {
                    this.hashHead[i] = -1;
                } else {
                    this.hashHead[i] -= (short)shift;
                }
            }
        }

        for(i = shift; i < this.readyFlag; ++i) {
            position = this.hashPrev[i] & '\uffff';
            if (position != '\uffff' && position >= shift) {
                this.hashPrev[i - shift] = (short)(position - shift);
            } else {
                this.hashPrev[i - shift] = -1;
            }
        }

    }

    /**
     * Both tables are cleared along with the parent and encoder state, so no chain from an earlier
     * stream can point into the new data.
     */
    @Override
    public void reset() {
        super.reset();
        this.blockWriter.reset();

        for(int i = 0; i < HASH_SIZE; ++i) {
            this.hashHead[i] = -1;
        }

        for(int i = 0; i < 65535; ++i) {
            this.hashPrev[i] = -1;
        }

    }

    /**
     * Walks the chain from the newest candidate, accepting only candidates at most 32768 bytes
     * behind the current position. The caller must set matchLength first, because it is the length
     * a candidate has to beat. Comparing the byte at offset matchLength first rejects, cheaply,
     * any candidate that cannot be longer. matchStart is an absolute window index, so callers get
     * the distance as readyFlag minus matchStart. When the chain budget runs out, the link after
     * the current candidate is cut.
     */
    private void longestMatch(int hashIndex, int offset) {
        int remaining = this.maxChain;
        int candidate = this.hashHead[hashIndex] & '\uffff';
        int current = this.readyFlag + offset;

        for(; candidate != '\uffff' && candidate >= current - 32768; candidate = this.hashPrev[candidate] & '\uffff') {
            int next = remaining - 1;
            if (remaining <= 0) {
                break;
            }

            // A candidate can only beat the best match if it also agrees at offset matchLength, so
            // that byte is tested before the full scan.
            if (this.scratch[this.matchLength + candidate] == this.scratch[this.matchLength + current]) {
                int length;
                for(length = 0; length < this.maxMatchLength && this.scratch[candidate + length] == this.scratch[current + length]; ++length) {
                }

                if (length > this.matchLength) {
                    this.matchLength = length;
                    this.matchStart = candidate;
                    if (length == this.maxMatchLength) {
                        return;
                    }
                }
            }

            remaining = next - 1;
            if (remaining == 0) {
                this.hashPrev[candidate] = -1;
                return;
            }
        }

    }

    /**
     * limit keeps 259 bytes beyond readyFlag, room for a full 258-byte match plus the hash
     * lookahead. Returns true when the encoder's block is full or the tail has been flushed, and
     * false when more input is needed.
     */
    private boolean deflateLazy(boolean more) {
        int limit = this.flushFlag - 257 - 2;
        this.maxMatchLength = 258;

        while(this.readyFlag < limit) {
            int hashIndex = this.hash(this.scratch[this.readyFlag], this.scratch[this.readyFlag + 1], this.scratch[this.readyFlag + 2]);
            this.matchLength = 0;
            if (this.hashHead[hashIndex] != -1) {
                this.longestMatch(hashIndex, 0);
            }

            // matchLength is not reset before the offset-1 search, so it grows only if the next
            // position gives a strictly longer match. Otherwise matchStart and matchLength still
            // describe the match found at readyFlag.
            int previousLength = this.matchLength;
            boolean full;
            if (previousLength > 2) {
                // a longer match one byte further on wins; the current byte goes out as a literal
                int nextHash = this.hash(this.scratch[this.readyFlag + 1], this.scratch[this.readyFlag + 2], this.scratch[this.readyFlag + 3]);
                if (this.hashHead[nextHash] != -1) {
                    this.longestMatch(nextHash, 1);
                    if (previousLength < this.matchLength) {
                        this.insertString(this.scratch[this.readyFlag], this.scratch[this.readyFlag + 1], this.scratch[this.readyFlag + 2], this.readyFlag);
                        if (this.blockWriter.addLiteral(this.scratch[this.readyFlag++] & 255)) {
                            return true;
                        }
                    }
                }

                this.insertString(this.scratch[this.readyFlag], this.scratch[this.readyFlag + 1], this.scratch[this.readyFlag + 2], this.readyFlag);
                // The distance is measured back from the current position; for example, readyFlag
                // 1200 and matchStart 1000 give distance 200.
                full = this.blockWriter.addMatch(this.matchLength, this.readyFlag - this.matchStart);
                int end = this.readyFlag + this.matchLength;
                ++this.readyFlag;
                // When the block fills right after a match, readyFlag jumps to the match end, and
                // the positions it covers are never added to the chains.
                if (full) {
                    this.readyFlag = end;
                    return true;
                }

                // Each position covered by the match is added to the chains, so later matches can
                // start inside this one.
                for(; this.readyFlag < end; ++this.readyFlag) {
                    int index = this.hash(this.scratch[this.readyFlag], this.scratch[this.readyFlag + 1], this.scratch[this.readyFlag + 2]);
                    short previous = this.hashHead[index];
                    this.hashHead[index] = (short)this.readyFlag;
                    this.hashPrev[this.readyFlag] = previous;
                }
            } else {
                int index = this.hash(this.scratch[this.readyFlag], this.scratch[this.readyFlag + 1], this.scratch[this.readyFlag + 2]);
                short previous = this.hashHead[index];
                this.hashHead[index] = (short)this.readyFlag;
                this.hashPrev[this.readyFlag] = previous;
                full = this.blockWriter.addLiteral(this.scratch[this.readyFlag++] & 255);
            }

            if (full) {
                return true;
            }
        }

        // With more set, bytes too close to flushFlag wait for the next input; otherwise they are
        // encoded now.
        if (more) {
            return false;
        } else {
            this.flushRemaining();
            return true;
        }
    }

    /**
     * Encodes the last bytes with maxMatchLength clipped to what is left, so 100 remaining bytes
     * allow at most a 100-byte match. Hashing stops two bytes before flushFlag because a hash
     * needs three bytes, and the final one or two bytes go out as literals. A full block returns
     * early and leaves the rest for a later call.
     */
    private void flushRemaining() {
        while(this.readyFlag < this.flushFlag - 2) {
            int hashIndex = this.hash(this.scratch[this.readyFlag], this.scratch[this.readyFlag + 1], this.scratch[this.readyFlag + 2]);
            this.matchLength = 0;
            if (this.hashHead[hashIndex] != -1) {
                int remaining = this.flushFlag - this.readyFlag;
                int maxLength = 258;
                if (remaining < 258) {
                    maxLength = this.flushFlag - this.readyFlag;
                }

                this.maxMatchLength = maxLength;
                this.longestMatch(hashIndex, 0);
            }

            this.insertString(this.scratch[this.readyFlag], this.scratch[this.readyFlag + 1], this.scratch[this.readyFlag + 2], this.readyFlag);
            int length = this.matchLength;
            boolean full;
            if (length >= 3) {
                full = this.blockWriter.addMatch(length, this.readyFlag - this.matchStart);
                int end = this.readyFlag + this.matchLength;

                for(++this.readyFlag; this.readyFlag < end; ++this.readyFlag) {
                    if (this.readyFlag < this.flushFlag - 2) {
                        this.insertString(this.scratch[this.readyFlag], this.scratch[this.readyFlag + 1], this.scratch[this.readyFlag + 2], this.readyFlag);
                    }
                }
            } else {
                full = this.blockWriter.addLiteral(this.scratch[this.readyFlag++] & 255);
            }

            if (full) {
                return;
            }
        }

        while(this.readyFlag < this.flushFlag) {
            int literal = this.scratch[this.readyFlag] & 255;
            boolean full = this.blockWriter.addLiteral(literal);
            ++this.readyFlag;
            if (full) {
                return;
            }
        }

    }

    /**
     * A slide happens only when the pending input would not fit and more than 32768 bytes have
     * already been encoded. It keeps exactly 32768 encoded bytes as history: readyFlag 40000 gives
     * shift 7232, and readyFlag becomes 32768. Then as much input as fits is copied in.
     */
    private void fillWindow() {
        if (this.flushFlag + this.inputEnd - this.inputOffset >= 65535 && this.readyFlag > 32768) {
            int shift = this.readyFlag - 32768;
            System.arraycopy(this.scratch, shift, this.scratch, 0, this.flushFlag - shift);
            this.slideWindow(shift);
            this.readyFlag -= shift;
            this.flushFlag -= shift;
        }

        int count = Math.min(65535 - this.flushFlag, this.inputEnd - this.inputOffset);
        System.arraycopy(this.input, this.inputOffset, this.scratch, this.flushFlag, count);
        this.flushFlag += count;
        this.inputOffset += count;
    }

    /**
     * Output still waiting in the bit buffer is handed out before any new input is encoded.
     */
    @Override
    public int process(byte[] buffer, int offset, int length) throws ProtocolException {
        if (!this.stream.isEmpty()) {
            return this.readInto(buffer, offset, length);
        } else {
            if (this.inputOffset < this.inputEnd) {
                this.fillWindow();
            }

            // At least 257 bytes must be ready before normal encoding. A full block is written as
            // non-final and the encoder starts a new one.
            if (this.readyFlag + 257 <= this.flushFlag && this.deflateLazy(true)) {
                this.blockWriter.writeBlock(this.stream, false);
                this.blockWriter.reset();
                return this.readInto(buffer, offset, length);
            } else if (this.mode == 1 || this.mode == 3) {
                this.deflateLazy(false);
                // If the finishing pass stopped because the block filled, data remains. That block
                // is written as non-final, and the finishing repeats on later calls.
                if (this.readyFlag != this.flushFlag) {
                    this.blockWriter.writeBlock(this.stream, false);
                    this.blockWriter.reset();
                    return this.readInto(buffer, offset, length);
                } else {
                    this.blockWriter.writeBlock(this.stream, this.mode == 1);
                    this.blockWriter.reset();
                    if (this.mode == 1) {
                        this.stream.flush();
                    }

                    this.mode = this.mode == 1 ? 2 : 0;
                    return this.readInto(buffer, offset, length);
                }
            } else {
                // In mode 2 the remaining output keeps draining. Otherwise 0 means nothing is
                // ready until more input arrives.
                return this.mode == 2 ? this.readInto(buffer, offset, length) : 0;
            }
        }
    }

    /**
     * Uses the same formula as insertString. Bytes arrive sign-extended, but the mask keeps even
     * negative values inside 0..16383.
     */
    private int hash(int first, int second, int third) {
        return (first << 6 ^ second << 3 ^ third) & 0x3fff;
    }
}
