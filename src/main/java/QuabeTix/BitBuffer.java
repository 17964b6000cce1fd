package QuabeTix;

/**
 * A reader for bit data.
 */
public class BitBuffer {

   private byte[] input;
   private int readPos = 0;
   private int limit = 0;
   private int bitBuffer = 0;
   private int bitCount = 0;

   /**
    * Peeks at bits without consuming them.
    *
    * @param n number of bits to read
    * @return bits read, or -1 if not enough data is available
    */
   public int peekBits(int n) {
      // Refills once at most, adding 8 or 16 bits, so n must not exceed the bits that refill
      // provides; for example, with 3 buffered bits, n up to 19.
      if (bitCount < n) {
         if (readPos == limit)
            return -1;
         else if (readPos == limit - 1) {
            // A single last byte cannot satisfy n if 8 more bits are still too few.
            if (bitCount + 8 < n)
               return -1;
            bitBuffer = bitBuffer | ((input[readPos++] & 0xFF) << bitCount);
            bitCount += 8;
         }
         else {
            bitBuffer = bitBuffer | (((input[readPos++] & 0xFF) | ((input[readPos++] & 0xFF) << 8)) << bitCount);
            bitCount += 16;
         }
      }
      // The mask keeps the low n bits; for example, n = 3 gives (1<<3)-1 = 7.
      return bitBuffer & ((1 << n) - 1);
   }

   /**
    * Modifies the buffer by skipping bits.
    *
    * @param n number of bits to skip
    */
   public void skipBits(int n) {
      // Must only follow a successful peek of at least n bits; otherwise bitCount goes negative.
      bitBuffer >>= n;
      bitCount -= n;
   }

   /**
    * Returns a number of bits.
    *
    * @param n number of bits to read
    * @return bits read, or -1 if bits could not be read
    */
   public int readBits(int n) throws ProtocolException {
      int bits = peekBits(n);
      if (bits != -1)
         skipBits(n);
      return bits;
   }

   /**
    * Returns a number of bits, if available.
    *
    * @param n number of bits to read
    * @return bits read, or -1 if bits could not be read
    */
   public int tryReadBits(int n) {
      int bits = peekBits(n);
      if (bits != -1)
         skipBits(n);
      return bits;
   }

   /**
    * Returns how many bits are currently stored in the buffer.
    *
    * @return number of remaining bits in read buffer
    */
   public int getBitCount() {
      return bitCount;
   }

   /**
    * Returns an estimate of how much buffer is left.
    *
    * @return number of bytes remaining, approx
    */
   public int remainingBytes() {
      // Counts unread input bytes plus whole bytes still held in the bit buffer.
      return (limit - readPos) + (bitCount >> 3);
   }

   /**
    * Discards bits up to the next byte boundary.
    */
   public void alignToByte() {
      int discard = bitCount & 7;
      bitBuffer = bitBuffer >> discard;
      // Keeps bitCount a multiple of 8; for example, 13 bits become 8.
      bitCount = bitCount & 0xfff8;
   }

   /**
    * Tells whether the reader has any data remaining.
    */
   public boolean isEmpty() {
      return readPos == limit;
   }

   /**
    * Reads the specified number of bytes.
    * Assumes we are byte-aligned. Do not call this unless that is the case.
    *
    * @param buffer the output buffer
    * @param offset the offset to start reading at
    * @param length the number of bytes to read
    * @return the actual length of the returned data, which may be less than the input length
    */
   public int readBytes(byte[] buffer, int offset, int length) {
      int resultLength = 0;

      // read out whatever bytes we can from the bit buffer
      while (bitCount > 0 && length > 0) {
         buffer[offset] = (byte) bitBuffer;
         bitBuffer = bitBuffer >> 8;
         bitCount -= 8;
         length--;
         offset++;
         resultLength++;
      }

      // if we read the full length out of the bit buffer we are done
      if (length == 0)
         return resultLength;

      // the bit buffer should be empty now
      // we are byte-aligned, so start copying directly from the input buffer
      int readLength = limit - readPos;
      if (length > readLength)
         length = readLength;

      // A short copy happens when less input remains than was requested; the return value reports
      // the actual count.
      System.arraycopy(input, readPos, buffer, offset, length);
      readPos += length;

      // if an odd number of bytes remains, move one into the bit buffer
      if (((readPos - limit) & 1) != 0) {
         bitBuffer = input[readPos++] & 0xFF;
         bitCount = 8;
      }

      return resultLength + length;
   }

   /**
    * Appends additional data to the buffer.
    * Any existing data that has not been consumed will be included.
    *
    * @param source the input buffer
    * @param offset offset in the given buffer to start copying
    * @param length the number of bytes to read from the buffer
    */
   public void append(byte[] source, int offset, int length) throws ProtocolException {

      // if any data remaining, create a new buffer with the input data plus remaining data
      if (readPos < limit) {
         // Unread input is carried in front of the new data so nothing is lost across appends.
         byte temp[] = new byte[(limit + length) - readPos];
         System.arraycopy(input, readPos, temp, 0, limit - readPos);
         System.arraycopy(source, offset, temp, limit - readPos, length);
         source = temp;
         offset = 0;
         length = temp.length;
      }

      int end = offset + length;
      if (offset < 0 || end > source.length || offset > end)
         throw new ProtocolException(199, "Argument out of range");

      // Moves one byte into the bit buffer when the length is odd, so the rest can be read in
      // 2-byte steps.
      if ((length & 1) != 0) {
         bitBuffer = bitBuffer | ((source[offset++] & 0xFF) << bitCount);
         bitCount += 8;
      }
      this.input = source;
      this.readPos = offset;
      this.limit = end;
   }

}
