/*
 * Packs bit fields into an int, lowest bits first, and spills them to a growable byte array two
 * bytes at a time; read then hands the bytes back in the order they were written. writeBits and
 * flush append at writePos, and read drains from readPos. Once everything written has been read,
 * read rewinds both indexes to zero, so the array is reused from the start instead of being
 * compacted. limit keeps a 20-byte margin below the array end, so the two-byte spill in writeBits
 * only has to compare against limit.
 */
package QuabeTix;

/**
 * Growable byte buffer with support for writing individual bits.
 */
public class BitBuffer2 {
    int readPos;
    int writePos;
    /**
     * Pending bits not yet written to data; bitCount says how many low bits are valid, and it
     * stays below 16 between calls.
     */
    int bitBuffer;
    int bitCount;
    /**
     * Starting capacity is 32768 + 300 bytes; grow doubles it each time.
     */
    protected byte[] data = new byte[32768 + 300];
    int limit = data.length - 20;

    /**
     * Resets the read and write positions and the bit count.
     */
    public void reset() {
        readPos = 0;
        writePos = 0;
        // Pending bits are discarded along with the positions, so anything not flushed before
        // reset is lost.
        bitCount = 0;
        bitBuffer = 0;
    }

    /**
     * Expands the internal storage. Buffer is doubled.
     */
    public void grow() {
        byte[] old = data;
        data = new byte[old.length * 2];
        // The whole old array is copied, including bytes already read, so readPos and writePos
        // stay valid after growing.
        System.arraycopy(old, 0, data, 0, old.length);
        limit = data.length - 20;
    }

    /**
     * Flushes any bits in the bit buffer to the main buffer.
     */
    public void flush() {
        if (writePos == data.length)
            grow();
        // The low byte is written first. With bitCount 12, for example, two bytes are written, and
        // the second holds the top 4 bits padded with zero bits.
        if (bitCount > 0) {
            data[writePos++] = (byte)(bitBuffer);
        }
        if (bitCount > 8) {
            data[writePos++] = (byte)(bitBuffer >> 8);
        }

        bitBuffer = 0;
        bitCount = 0;
    }


    /**
     * Writes the given number of bits into the bit buffer, and flushes
     * bytes to the main buffer if applicable.
     * @param b the bits to write.
     * @param count the number of bits to write starting from the LSB of b.
     */
    public void writeBits(int b, int count) {
        // Bits of b above count must be zero, because they are ORed in and would corrupt later
        // fields. Since bitCount is below 16 on entry, a count of up to 16 still fits in the int.
        // Example: with bitCount 10, writeBits(0x3F, 6) reaches 16, emits two bytes, and leaves
        // bitCount at 0.
        bitBuffer |= b << bitCount;
        bitCount += count;
        if (bitCount >= 16) {
            if (writePos > limit)
                grow();
            data[writePos++] = (byte)(bitBuffer);
            data[writePos++] = (byte)(bitBuffer >> 8);
            // The unsigned shift keeps any carried-over bits above 16 without sign extension.
            bitBuffer = bitBuffer >>> 16;
            bitCount -= 16;
        }

    }

    /**
     * Indicates that the internal buffer is empty.
     * @return true if the buffer does not contain bytes.
     */
    public boolean isEmpty() {
        return writePos == 0;
    }

    /**
     * Reads a limited number of bytes from the buffer.
     * A complete byte held in the bit buffer is moved to the main buffer
     * first and returned as well.
     * @param buffer the buffer to read data to.
     * @param offset an offset in the buffer to start reading to.
     * @param len the maximum number of bytes to read.
     * @return the total number of bytes written to buffer.
     */
    public int read(byte[] buffer, int offset, int len) {
        // One whole pending byte is moved into the array first, so it can be read without a flush;
        // fewer than 8 pending bits stay in bitBuffer.
        if (bitCount >= 8) {
            data[writePos++] = (byte)(bitBuffer);
            bitBuffer = bitBuffer >>> 8;
            bitCount -= 8;
        }

        // len is clamped to the bytes available, so read returns 0 when nothing has been written
        // or everything has been read.
        len = Math.min(len, writePos - readPos);

        System.arraycopy(data, readPos, buffer, offset, len);

        readPos += len;
        // Rewinding when the buffer is drained lets later writes reuse the start of the array.
        if (readPos == writePos) {
            writePos = 0;
            readPos = 0;
        }
        return len;
    }

}
