/*
 * Computes the RIPEMD-160 digest incrementally. update gathers input into 64-byte blocks, and
 * processBlock turns each full block into sixteen little-endian words for compress. compress runs
 * two independent 80-step lines over the same block, each starting from the five-word state, then
 * folds both results back into state. finish pads the remaining bytes with a marker byte and the
 * bit length, runs one or two last compressions, and writes state out as 20 little-endian bytes.
 * The counters, buffer and state are shared by every call, and reset returns the counters and
 * state to their starting values.
 */
package QuabeTix;

/**
 * All progress of one running hash lives in the fields below, between any number of update calls
 * and the closing finish.
 */
public class RIPEMD160 extends DigestBase {
    /**
     * Counts how many times the 32-bit byte counter has wrapped; finish shifts it left by 3 into
     * the upper word of the bit length.
     */
    private int highCount;
    /**
     * Low part of the total input byte count, kept within 0..4294967295 by update; its low six
     * bits equal the number of bytes waiting in buffer.
     */
    private long byteCount;
    /**
     * Bytes currently held in buffer, always 0..63 between calls because update compresses as soon
     * as 64 are present.
     */
    private int bufferPos;
    /**
     * One 64-byte block being filled; only the first bufferPos bytes are meaningful.
     */
    private byte[] buffer;
    /**
     * Five 32-bit chaining words that compress updates in place and finish writes out.
     */
    private int[] state;

    public RIPEMD160() {
        this.highCount = 0;
        this.byteCount = 0L;
        this.bufferPos = 0;
        this.buffer = new byte[64];
        this.state = new int[5];
        // Measured in bits; finish divides by 8 to size the 20-byte output array.
        this.digestLength = 160;
        // Loads the five starting chaining words; the counters above were already zeroed.
        this.reset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The fresh instance owns its own arrays, and the element-wise copies below keep the clone
        // from sharing buffer or state with this object, so both can go on hashing independently.
        RIPEMD160 copy = new RIPEMD160();
        copy.highCount = this.highCount;
        copy.byteCount = this.byteCount;
        copy.bufferPos = this.bufferPos;

        int index;
        for(index = 0; index < this.buffer.length; ++index) {
            copy.buffer[index] = this.buffer[index];
        }

        for(index = 0; index < this.state.length; ++index) {
            copy.state[index] = this.state[index];
        }

        return copy;
    }

    @Override
    public void reset() {
        // Buffer bytes are not cleared; with bufferPos and byteCount at zero, update overwrites
        // them before finish reads any.
        this.bufferPos = 0;
        this.highCount = 0;
        this.byteCount = 0L;
        // Fixed starting values of the five chaining words; every message begins from them.
        this.state[0] = 1732584193;
        this.state[1] = -271733879;
        this.state[2] = -1732584194;
        this.state[3] = 271733878;
        this.state[4] = -1009589776;
    }

    @Override
    protected byte[] finish() {
        // The final block is built directly as sixteen words rather than going through buffer and
        // processBlock.
        int[] block = new int[16];

        int index;
        // Copies the pending bytes, whose count is byteCount & 63, little-endian: byte i goes to
        // word i/4 at bit 8*(i%4). With byteCount 6, bytes 0-3 fill word 0 and bytes 4-5 fill the
        // low 16 bits of word 1.
        for(index = 0; index < ((int)this.byteCount & 63); ++index) {
            block[index >> 2] |= (this.buffer[index] & 255) << (index & 3) * 8;
        }

        // The 0x80 marker byte goes right after the data. With byteCount 70, 70 & 63 = 6, so it
        // lands in word 1 at bit 16; the & 15 folds the full count down to a word within one
        // block.
        index = (int)this.byteCount;
        block[index >>> 2 & 15] |= 128 << (index & 3) * 8;
        // Bytes 56..63 of the last block carry the 64-bit length. If the marker already sits at
        // position 56 or later, this block is compressed as is and a zeroed block takes the
        // length. For byteCount 60 two compressions occur; for 55 only one.
        if (((int)this.byteCount & 63) > 55) {
            this.compress(block);
            block = new int[16];
        }

        // The bit count, byteCount times 8, is split over two words. The low word drops bits
        // shifted past 32; the high word gets the top three bits of byteCount plus highCount times
        // 8. With byteCount 0x20000000 and highCount 0, word 14 is 0 and word 15 is 1.
        block[14] = (int)this.byteCount << 3;
        block[15] = (int)this.byteCount >>> 29 | this.highCount << 3;
        this.compress(block);
        // compress has just updated state for the last block, and each of the five words is
        // written low byte first at offsets 0, 4, 8, 12 and 16.
        this.digest = new byte[this.digestLength / 8];
        writeWord(this.state[0], this.digest, 0);
        writeWord(this.state[1], this.digest, 4);
        writeWord(this.state[2], this.digest, 8);
        writeWord(this.state[3], this.digest, 12);
        writeWord(this.state[4], this.digest, 16);
        return this.digest;
    }

    @Override
    protected void update(byte[] data, int offset, int length) {
        // A null array is rejected before any counter changes, so the object keeps its prior
        // progress.
        if (data == null) {
            throw new NullParameterException("data");
        } else {
            // Keeps byteCount below 2^32 and carries into highCount. From 4294967290 plus 10
            // bytes, the sum 4294967300 exceeds the limit, so highCount grows by one and byteCount
            // becomes 4294967300 - 4294967295 - 1 = 4.
            if (this.byteCount + (long)length > 4294967295L) {
                ++this.highCount;
                this.byteCount = this.byteCount + (long)length - 4294967295L - 1L;
            } else {
                this.byteCount += (long)length;
            }

            // Each pass tops the buffer up to 64 bytes and compresses it. With bufferPos 60 and
            // length 10, four bytes complete the block; length becomes 6, offset advances by 4 and
            // bufferPos returns to 0. The loop then stops because 6 is less than 64. Length and
            // offset are adjusted before bufferPos is cleared because both use the old gap.
            while(length >= this.buffer.length - this.bufferPos) {
                System.arraycopy(data, offset, this.buffer, this.bufferPos, this.buffer.length - this.bufferPos);
                this.processBlock();
                length -= this.buffer.length - this.bufferPos;
                offset += this.buffer.length - this.bufferPos;
                this.bufferPos = 0;
            }

            // The leftover, fewer than 64 - bufferPos bytes, waits in buffer for the next call or
            // for finish; a zero length copies nothing.
            if (length > 0) {
                System.arraycopy(data, offset, this.buffer, this.bufferPos, length);
                this.bufferPos += length;
            }

        }
    }

    private void processBlock() {
        // Reads the full 64-byte buffer as sixteen little-endian words; byteOffset steps 0, 4,
        // ..., 60 alongside wordIndex 0..15.
        int[] block = new int[16];
        int wordIndex = 0;

        for(int byteOffset = 0; wordIndex < this.buffer.length / 4; byteOffset += 4) {
            block[wordIndex] = readWord(this.buffer, byteOffset);
            ++wordIndex;
        }

        this.compress(block);
    }

    private void compress(int[] block) {
        // Left line working registers, all starting from the current chaining words.
        int al = this.state[0];
        int bl = this.state[1];
        int cl = this.state[2];
        int dl = this.state[3];
        int el = this.state[4];
        // Right line registers start from the same values and evolve apart from the left line
        // until the final combination.
        int ar = this.state[0];
        int br = this.state[1];
        int cr = this.state[2];
        int dr = this.state[3];
        int er = this.state[4];
        int[] r;
        // each step yields the new a and the rotated c; registers then shift to (e, a', b, c', d)
        r = roundF(al, bl, cl, dl, el, block[0], 11);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundF(al, bl, cl, dl, el, block[1], 14);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundF(al, bl, cl, dl, el, block[2], 15);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundF(al, bl, cl, dl, el, block[3], 12);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundF(al, bl, cl, dl, el, block[4], 5);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundF(al, bl, cl, dl, el, block[5], 8);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundF(al, bl, cl, dl, el, block[6], 7);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundF(al, bl, cl, dl, el, block[7], 9);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundF(al, bl, cl, dl, el, block[8], 11);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundF(al, bl, cl, dl, el, block[9], 13);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundF(al, bl, cl, dl, el, block[10], 14);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundF(al, bl, cl, dl, el, block[11], 15);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundF(al, bl, cl, dl, el, block[12], 6);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundF(al, bl, cl, dl, el, block[13], 7);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundF(al, bl, cl, dl, el, block[14], 9);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundF(al, bl, cl, dl, el, block[15], 8);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        // Left line, steps 17-32 use roundG with a permuted word order and per-step rotation
        // amounts. Each group of sixteen steps in this method reads every word of block exactly
        // once.
        r = roundG(al, bl, cl, dl, el, block[7], 7);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundG(al, bl, cl, dl, el, block[4], 6);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundG(al, bl, cl, dl, el, block[13], 8);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundG(al, bl, cl, dl, el, block[1], 13);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundG(al, bl, cl, dl, el, block[10], 11);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundG(al, bl, cl, dl, el, block[6], 9);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundG(al, bl, cl, dl, el, block[15], 7);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundG(al, bl, cl, dl, el, block[3], 15);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundG(al, bl, cl, dl, el, block[12], 7);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundG(al, bl, cl, dl, el, block[0], 12);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundG(al, bl, cl, dl, el, block[9], 15);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundG(al, bl, cl, dl, el, block[5], 9);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundG(al, bl, cl, dl, el, block[2], 11);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundG(al, bl, cl, dl, el, block[14], 7);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundG(al, bl, cl, dl, el, block[11], 13);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundG(al, bl, cl, dl, el, block[8], 12);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        // Left line, steps 33-48 with roundH.
        r = roundH(al, bl, cl, dl, el, block[3], 11);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundH(al, bl, cl, dl, el, block[10], 13);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundH(al, bl, cl, dl, el, block[14], 6);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundH(al, bl, cl, dl, el, block[4], 7);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundH(al, bl, cl, dl, el, block[9], 14);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundH(al, bl, cl, dl, el, block[15], 9);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundH(al, bl, cl, dl, el, block[8], 13);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundH(al, bl, cl, dl, el, block[1], 15);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundH(al, bl, cl, dl, el, block[2], 14);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundH(al, bl, cl, dl, el, block[7], 8);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundH(al, bl, cl, dl, el, block[0], 13);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundH(al, bl, cl, dl, el, block[6], 6);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundH(al, bl, cl, dl, el, block[13], 5);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundH(al, bl, cl, dl, el, block[11], 12);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundH(al, bl, cl, dl, el, block[5], 7);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundH(al, bl, cl, dl, el, block[12], 5);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        // Left line, steps 49-64 with roundI.
        r = roundI(al, bl, cl, dl, el, block[1], 11);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundI(al, bl, cl, dl, el, block[9], 12);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundI(al, bl, cl, dl, el, block[11], 14);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundI(al, bl, cl, dl, el, block[10], 15);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundI(al, bl, cl, dl, el, block[0], 14);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundI(al, bl, cl, dl, el, block[8], 15);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundI(al, bl, cl, dl, el, block[12], 9);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundI(al, bl, cl, dl, el, block[4], 8);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundI(al, bl, cl, dl, el, block[13], 9);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundI(al, bl, cl, dl, el, block[3], 14);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundI(al, bl, cl, dl, el, block[7], 5);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundI(al, bl, cl, dl, el, block[15], 6);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundI(al, bl, cl, dl, el, block[14], 8);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundI(al, bl, cl, dl, el, block[5], 6);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundI(al, bl, cl, dl, el, block[6], 5);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundI(al, bl, cl, dl, el, block[2], 12);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        // Left line, steps 65-80 with roundJ; after these the left registers hold their final
        // values.
        r = roundJ(al, bl, cl, dl, el, block[4], 9);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundJ(al, bl, cl, dl, el, block[0], 15);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundJ(al, bl, cl, dl, el, block[5], 5);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundJ(al, bl, cl, dl, el, block[9], 11);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundJ(al, bl, cl, dl, el, block[7], 6);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundJ(al, bl, cl, dl, el, block[12], 8);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundJ(al, bl, cl, dl, el, block[2], 13);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundJ(al, bl, cl, dl, el, block[10], 12);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundJ(al, bl, cl, dl, el, block[14], 5);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundJ(al, bl, cl, dl, el, block[1], 12);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundJ(al, bl, cl, dl, el, block[3], 13);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundJ(al, bl, cl, dl, el, block[8], 14);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundJ(al, bl, cl, dl, el, block[11], 11);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundJ(al, bl, cl, dl, el, block[6], 8);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundJ(al, bl, cl, dl, el, block[15], 5);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        r = roundJ(al, bl, cl, dl, el, block[13], 6);
        al = el; el = dl; dl = r[1]; cl = bl; bl = r[0];
        // The right line runs the step functions in reverse order, roundJp first and roundFp last,
        // with its own constants, word order and rotations. It only touches the r-suffixed
        // registers.
        r = roundJp(ar, br, cr, dr, er, block[5], 8);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundJp(ar, br, cr, dr, er, block[14], 9);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundJp(ar, br, cr, dr, er, block[7], 9);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundJp(ar, br, cr, dr, er, block[0], 11);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundJp(ar, br, cr, dr, er, block[9], 13);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundJp(ar, br, cr, dr, er, block[2], 15);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundJp(ar, br, cr, dr, er, block[11], 15);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundJp(ar, br, cr, dr, er, block[4], 5);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundJp(ar, br, cr, dr, er, block[13], 7);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundJp(ar, br, cr, dr, er, block[6], 7);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundJp(ar, br, cr, dr, er, block[15], 8);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundJp(ar, br, cr, dr, er, block[8], 11);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundJp(ar, br, cr, dr, er, block[1], 14);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundJp(ar, br, cr, dr, er, block[10], 14);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundJp(ar, br, cr, dr, er, block[3], 12);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundJp(ar, br, cr, dr, er, block[12], 6);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        // Right line, steps 17-32 with roundIp.
        r = roundIp(ar, br, cr, dr, er, block[6], 9);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundIp(ar, br, cr, dr, er, block[11], 13);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundIp(ar, br, cr, dr, er, block[3], 15);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundIp(ar, br, cr, dr, er, block[7], 7);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundIp(ar, br, cr, dr, er, block[0], 12);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundIp(ar, br, cr, dr, er, block[13], 8);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundIp(ar, br, cr, dr, er, block[5], 9);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundIp(ar, br, cr, dr, er, block[10], 11);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundIp(ar, br, cr, dr, er, block[14], 7);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundIp(ar, br, cr, dr, er, block[15], 7);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundIp(ar, br, cr, dr, er, block[8], 12);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundIp(ar, br, cr, dr, er, block[12], 7);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundIp(ar, br, cr, dr, er, block[4], 6);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundIp(ar, br, cr, dr, er, block[9], 15);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundIp(ar, br, cr, dr, er, block[1], 13);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundIp(ar, br, cr, dr, er, block[2], 11);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        // Right line, steps 33-48 with roundHp.
        r = roundHp(ar, br, cr, dr, er, block[15], 9);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundHp(ar, br, cr, dr, er, block[5], 7);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundHp(ar, br, cr, dr, er, block[1], 15);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundHp(ar, br, cr, dr, er, block[3], 11);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundHp(ar, br, cr, dr, er, block[7], 8);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundHp(ar, br, cr, dr, er, block[14], 6);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundHp(ar, br, cr, dr, er, block[6], 6);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundHp(ar, br, cr, dr, er, block[9], 14);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundHp(ar, br, cr, dr, er, block[11], 12);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundHp(ar, br, cr, dr, er, block[8], 13);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundHp(ar, br, cr, dr, er, block[12], 5);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundHp(ar, br, cr, dr, er, block[2], 14);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundHp(ar, br, cr, dr, er, block[10], 13);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundHp(ar, br, cr, dr, er, block[0], 13);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundHp(ar, br, cr, dr, er, block[4], 7);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundHp(ar, br, cr, dr, er, block[13], 5);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        // Right line, steps 49-64 with roundGp.
        r = roundGp(ar, br, cr, dr, er, block[8], 15);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundGp(ar, br, cr, dr, er, block[6], 5);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundGp(ar, br, cr, dr, er, block[4], 8);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundGp(ar, br, cr, dr, er, block[1], 11);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundGp(ar, br, cr, dr, er, block[3], 14);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundGp(ar, br, cr, dr, er, block[11], 14);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundGp(ar, br, cr, dr, er, block[15], 6);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundGp(ar, br, cr, dr, er, block[0], 14);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundGp(ar, br, cr, dr, er, block[5], 6);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundGp(ar, br, cr, dr, er, block[12], 9);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundGp(ar, br, cr, dr, er, block[2], 12);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundGp(ar, br, cr, dr, er, block[13], 9);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundGp(ar, br, cr, dr, er, block[9], 12);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundGp(ar, br, cr, dr, er, block[7], 5);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundGp(ar, br, cr, dr, er, block[10], 15);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundGp(ar, br, cr, dr, er, block[14], 8);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        // Right line, steps 65-80 with roundFp, which, like roundF, adds no constant.
        r = roundFp(ar, br, cr, dr, er, block[12], 8);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundFp(ar, br, cr, dr, er, block[15], 5);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundFp(ar, br, cr, dr, er, block[10], 12);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundFp(ar, br, cr, dr, er, block[4], 9);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundFp(ar, br, cr, dr, er, block[1], 12);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundFp(ar, br, cr, dr, er, block[5], 5);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundFp(ar, br, cr, dr, er, block[8], 14);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundFp(ar, br, cr, dr, er, block[7], 6);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundFp(ar, br, cr, dr, er, block[6], 8);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundFp(ar, br, cr, dr, er, block[2], 13);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundFp(ar, br, cr, dr, er, block[13], 6);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundFp(ar, br, cr, dr, er, block[14], 5);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundFp(ar, br, cr, dr, er, block[0], 15);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundFp(ar, br, cr, dr, er, block[3], 13);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundFp(ar, br, cr, dr, er, block[9], 11);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        r = roundFp(ar, br, cr, dr, er, block[11], 11);
        ar = er; er = dr; dr = r[1]; cr = br; br = r[0];
        // Each new chaining word adds one shifted old state word to one left and one right
        // register. state[0] is needed again for state[4], so its new value waits in newFirst and
        // is stored last.
        int newFirst = dr + (cl + this.state[1]);
        this.state[1] = this.state[2] + dl + er;
        this.state[2] = this.state[3] + el + ar;
        this.state[3] = this.state[4] + al + br;
        this.state[4] = this.state[0] + bl + cr;
        this.state[0] = newFirst;
    }

    private static int readWord(byte[] data, int offset) {
        // Assembles four bytes low byte first, so bytes 01 02 03 04 give 0x04030201. Java bytes
        // are signed, so each shifted value is masked to its own 8 bits; without the & 255, a byte
        // 0x80 would widen to 0xFFFFFF80 and set every higher bit.
        return data[offset + 3] << 24 & -16777216 | data[offset + 2] << 16 & 16711680 | data[offset + 1] << 8 & '\uff00' | data[offset] & 255;
    }

    private static void writeWord(int value, byte[] out, int offset) {
        // Inverse of readWord: 0x04030201 is written as 01 02 03 04.
        out[offset + 3] = (byte)(value >>> 24 & 255);
        out[offset + 2] = (byte)(value >>> 16 & 255);
        out[offset + 1] = (byte)(value >>> 8 & 255);
        out[offset + 0] = (byte)(value & 255);
    }

    /**
     * One step: a, plus the boolean mix of b, c and d, plus the message word, rotated by s, plus
     * e, becomes result[0], the new second register. c rotated by 10 becomes result[1], the new
     * fourth register. Sums wrap modulo 2^32 through int overflow, which these steps depend on.
     */
    private static int[] roundF(int a, int b, int c, int d, int e, int x, int s) {
        return new int[]{rotateLeft(a + (parity(b, c, d) + x), s) + e, rotateLeft(c, 10)};
    }

    /**
     * Same step shape as roundF, but uses choose and adds a fixed constant; each step method below
     * differs only in its boolean function and constant.
     */
    private static int[] roundG(int a, int b, int c, int d, int e, int x, int s) {
        return new int[]{rotateLeft(a + (choose(b, c, d) + x + 1518500249), s) + e, rotateLeft(c, 10)};
    }

    /**
     * Left line step using orXor and its own additive constant.
     */
    private static int[] roundH(int a, int b, int c, int d, int e, int x, int s) {
        return new int[]{rotateLeft(a + (orXor(b, c, d) + x + 1859775393), s) + e, rotateLeft(c, 10)};
    }

    /**
     * Left line step using select; the constant is subtracted here, which under int wraparound
     * equals adding its two's-complement counterpart.
     */
    private static int[] roundI(int a, int b, int c, int d, int e, int x, int s) {
        return new int[]{rotateLeft(a + (select(b, c, d) + x - 1894007588), s) + e, rotateLeft(c, 10)};
    }

    /**
     * Left line step using orNotXor with a subtracted constant.
     */
    private static int[] roundJ(int a, int b, int c, int d, int e, int x, int s) {
        return new int[]{rotateLeft(a + (orNotXor(b, c, d) + x - 1454113458), s) + e, rotateLeft(c, 10)};
    }

    /**
     * Same arithmetic as roundF, used for the right line's last sixteen steps.
     */
    private static int[] roundFp(int a, int b, int c, int d, int e, int x, int s) {
        return new int[]{rotateLeft(a + (parity(b, c, d) + x), s) + e, rotateLeft(c, 10)};
    }

    /**
     * Right line step pairing choose with a constant of its own, distinct from roundG.
     */
    private static int[] roundGp(int a, int b, int c, int d, int e, int x, int s) {
        return new int[]{rotateLeft(a + (choose(b, c, d) + x + 2053994217), s) + e, rotateLeft(c, 10)};
    }

    /**
     * Right line step pairing orXor with its own constant.
     */
    private static int[] roundHp(int a, int b, int c, int d, int e, int x, int s) {
        return new int[]{rotateLeft(a + (orXor(b, c, d) + x + 1836072691), s) + e, rotateLeft(c, 10)};
    }

    /**
     * Right line step pairing select with its own constant.
     */
    private static int[] roundIp(int a, int b, int c, int d, int e, int x, int s) {
        return new int[]{rotateLeft(a + (select(b, c, d) + x + 1548603684), s) + e, rotateLeft(c, 10)};
    }

    /**
     * Right line step pairing orNotXor with its own constant; it opens the right line.
     */
    private static int[] roundJp(int a, int b, int c, int d, int e, int x, int s) {
        return new int[]{rotateLeft(a + (orNotXor(b, c, d) + x + 1352829926), s) + e, rotateLeft(c, 10)};
    }

    /**
     * Callers pass shifts from 5 to 15. Bits pushed off the top return at the bottom:
     * rotateLeft(0x80000001, 1) gives 0x00000003.
     */
    private static int rotateLeft(int value, int shift) {
        return value << shift | value >>> 32 - shift;
    }

    /**
     * Each result bit is 1 where an odd number of the three inputs have that bit set.
     */
    private static int parity(int x, int y, int z) {
        return x ^ y ^ z;
    }

    /**
     * Takes each bit from y where x is 1 and from z where x is 0; x=1100, y=1010, z=0110 gives
     * 1010.
     */
    private static int choose(int x, int y, int z) {
        return x & y | ~x & z;
    }

    /**
     * ORs x with the complement of y, then flips the bits where z is 1.
     */
    private static int orXor(int x, int y, int z) {
        return (x | ~y) ^ z;
    }

    /**
     * Takes each bit from x where z is 1 and from y where z is 0; x=1100, y=1010, z=0110 gives
     * 1000 from y plus 0100 from x, so 1100.
     */
    private static int select(int x, int y, int z) {
        return x & z | y & ~z;
    }

    /**
     * ORs y with the complement of z, then flips the bits where x is 1.
     */
    private static int orNotXor(int x, int y, int z) {
        return x ^ (y | ~z);
    }
}
