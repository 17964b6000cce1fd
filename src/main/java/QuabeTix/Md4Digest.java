/*
 * Computes an MD4 hash incrementally, with four 32-bit chaining words. update copies input into a
 * 64-byte buffer and calls processBlock each time the buffer fills. processBlock mixes the block
 * into the state and sets the buffer offset back to zero. finish appends the 0x80 marker, zero
 * padding and the 64-bit bit length, then emits the state as 16 little-endian bytes and clears it.
 */
package QuabeTix;

public class Md4Digest extends DigestBase
{
   private int[] digestState = new int[4];
   private byte[] buffer = new byte[64];
   private int[] words = new int[16];
   private int bufferOffset = 0;
   private long byteCount = 0;

   // Calculates an MD4 digest.
   public Md4Digest()
   {
      // The length is in bits: 128 bits gives a 16-byte digest.
      digestLength = 128;
      reset();
   }

   @Override
   public void reset()
   {
      // Reset the digest to its initial state.
      bufferOffset = 0;
      byteCount = 0;
      // These are the standard MD4 initial chaining values; reset must restore them before hashing
      // new data.
      digestState[0] = 0x67452301;
      digestState[1] = 0xefcdab89;
      digestState[2] = 0x98badcfe;
      digestState[3] = 0x10325476;
   }

   @Override
   protected void update(byte[] inputBuffer, int inputOffset, int inputCount)
   {
      // Update the hash with the given input data.
      while (inputCount > 0)
      {
         // Copies only what fits in the current block. For example, with 60 bytes buffered and 10
         // bytes of input, 4 are copied, the block is processed, and the remaining 6 start a new
         // block on the next pass.
         int copyLength = Math.min(inputCount, 64 - bufferOffset);
         System.arraycopy(inputBuffer, inputOffset, buffer, bufferOffset, copyLength);

         inputCount -= copyLength;
         inputOffset += copyLength;
         // Counts total message bytes; finish turns this into the bit length.
         byteCount += copyLength;

         if ((bufferOffset += copyLength) == 64)
            processBlock();
      }
   }

   @Override
   protected byte[] finish()
   {
      // Finish the digest and return the result.
      buffer[bufferOffset ++] = -128;

      // The last 8 bytes of a block hold the length. With 60 bytes buffered the offset becomes 61
      // after the marker, so this block is zero-filled and processed, and the length goes into a
      // fresh block.
      if (bufferOffset > 56)
      {
         // Pad the current block and process before starting the final block.
         while (bufferOffset < 64)
            buffer[bufferOffset ++] = 0;

         processBlock();
      }

      // Process the final block and return the digest.
      while (bufferOffset < 56)
         buffer[bufferOffset ++] = 0;

      // Converts the byte count to bits, for example 3 bytes to 24.
      byteCount *= 8; // This is the length in bits.

      // Runs exactly twice, writing the low 32 bits and then the high 32 bits, so the length fills
      // bytes 56 to 63 in little-endian order.
      while (bufferOffset < 64)
      {
         buffer[bufferOffset ++] = (byte)(byteCount & 0xffL);
         buffer[bufferOffset ++] = (byte)(byteCount >>> 8L);
         buffer[bufferOffset ++] = (byte)(byteCount >>> 16L);
         buffer[bufferOffset ++] = (byte)(byteCount >>> 24L);
         byteCount >>>= 32L;
      }

      processBlock();

      digest = new byte[16];

      for (int j = 0, i = 0; i < 4; i++)
      {
         digest[j ++] = (byte)(digestState[i] & 0x000000ff);
         digest[j ++] = (byte)(digestState[i] >>> (1 * 8));
         digest[j ++] = (byte)(digestState[i] >>> (2 * 8));
         digest[j ++] = (byte)(digestState[i] >>> (3 * 8));

         // Clears each state word after it is copied out, so reset is needed before this object
         // hashes again.
         digestState[i] = 0;
      }

      return digest;
   }

   // Processes a block of bytes.
   private void processBlock()
   {
      int i, j, a, b, c, d, t;

      a = digestState[0];
      b = digestState[1];
      c = digestState[2];
      d = digestState[3];

      // Pack the block bytes into little-endian integers.
      for (i = 0, j = 0; i < 16; i++, j += 4)
      {
         // The masks drop sign extension, because Java bytes are signed; without them a byte such
         // as -1 would set all higher bits.
         words[i] = (buffer[j]<<0&0x000000ff) |
            (buffer[j + 1]<<8&0x0000ff00) |
            (buffer[j + 2]<<16&0x00ff0000) |
            (buffer[j + 3]<<24&0xff000000);
      }

      /* Round one. */
      a += (d ^ (b & (c ^ d))) + words[0]; a = ((a<<3) | (a>>>(32-3)));
      d += (c ^ (a & (b ^ c))) + words[1]; d = ((d<<7) | (d>>>(32-7)));
      c += (b ^ (d & (a ^ b))) + words[2]; c = ((c<<11) | (c>>>(32-11)));
      b += (a ^ (c & (d ^ a))) + words[3]; b = ((b<<19) | (b>>>(32-19)));

      a += (d ^ (b & (c ^ d))) + words[4]; a = ((a<<3) | (a>>>(32-3)));
      d += (c ^ (a & (b ^ c))) + words[5]; d = ((d<<7) | (d>>>(32-7)));
      c += (b ^ (d & (a ^ b))) + words[6]; c = ((c<<11) | (c>>>(32-11)));
      b += (a ^ (c & (d ^ a))) + words[7]; b = ((b<<19) | (b>>>(32-19)));

      a += (d ^ (b & (c ^ d))) + words[8]; a = ((a<<3) | (a>>>(32-3)));
      d += (c ^ (a & (b ^ c))) + words[9]; d = ((d<<7) | (d>>>(32-7)));
      c += (b ^ (d & (a ^ b))) + words[10]; c = ((c<<11) | (c>>>(32-11)));
      b += (a ^ (c & (d ^ a))) + words[11]; b = ((b<<19) | (b>>>(32-19)));

      a += (d ^ (b & (c ^ d))) + words[12]; a = ((a<<3) | (a>>>(32-3)));
      d += (c ^ (a & (b ^ c))) + words[13]; d = ((d<<7) | (d>>>(32-7)));
      c += (b ^ (d & (a ^ b))) + words[14]; c = ((c<<11) | (c>>>(32-11)));
      b += (a ^ (c & (d ^ a))) + words[15]; b = ((b<<19) | (b>>>(32-19)));

      /* Round two. */
      t = 0x5a827999;

      // Round two uses the majority function and takes the words in column order (0, 4, 8, 12,
      // ...), rotating by 3, 5, 9 and 13.
      a += ((b & c) | (b & d) | (c & d)) + words[0] + t; a = ((a<<3) | (a>>>(32-3)));
      d += ((a & b) | (a & c) | (b & c)) + words[4] + t; d = ((d<<5) | (d>>>(32-5)));
      c += ((d & a) | (d & b) | (a & b)) + words[8] + t; c = ((c<<9) | (c>>>(32-9)));
      b += ((c & d) | (c & a) | (d & a)) + words[12] + t; b = ((b<<13) | (b>>>(32-13)));

      a += ((b & c) | (b & d) | (c & d)) + words[1] + t; a = ((a<<3) | (a>>>(32-3)));
      d += ((a & b) | (a & c) | (b & c)) + words[5] + t; d = ((d<<5) | (d>>>(32-5)));
      c += ((d & a) | (d & b) | (a & b)) + words[9] + t; c = ((c<<9) | (c>>>(32-9)));
      b += ((c & d) | (c & a) | (d & a)) + words[13] + t; b = ((b<<13) | (b>>>(32-13)));

      a += ((b & c) | (b & d) | (c & d)) + words[2] + t; a = ((a<<3) | (a>>>(32-3)));
      d += ((a & b) | (a & c) | (b & c)) + words[6] + t; d = ((d<<5) | (d>>>(32-5)));
      c += ((d & a) | (d & b) | (a & b)) + words[10] + t; c = ((c<<9) | (c>>>(32-9)));
      b += ((c & d) | (c & a) | (d & a)) + words[14] + t; b = ((b<<13) | (b>>>(32-13)));

      a += ((b & c) | (b & d) | (c & d)) + words[3] + t; a = ((a<<3) | (a>>>(32-3)));
      d += ((a & b) | (a & c) | (b & c)) + words[7] + t; d = ((d<<5) | (d>>>(32-5)));
      c += ((d & a) | (d & b) | (a & b)) + words[11] + t; c = ((c<<9) | (c>>>(32-9)));
      b += ((c & d) | (c & a) | (d & a)) + words[15] + t; b = ((b<<13) | (b>>>(32-13)));

      /* Round three. */
      t = 0x6ed9eba1;

      a += (b ^ c ^ d) + words[0] + t; a = ((a<<3) | (a>>>(32-3)));
      d += (a ^ b ^ c) + words[8] + t; d = ((d<<9) | (d>>>(32-9)));
      c += (d ^ a ^ b) + words[4] + t; c = ((c<<11) | (c>>>(32-11)));
      b += (c ^ d ^ a) + words[12] + t; b = ((b<<15) | (b>>>(32-15)));

      a += (b ^ c ^ d) + words[2] + t; a = ((a<<3) | (a>>>(32-3)));
      d += (a ^ b ^ c) + words[10] + t; d = ((d<<9) | (d>>>(32-9)));
      c += (d ^ a ^ b) + words[6] + t; c = ((c<<11) | (c>>>(32-11)));
      b += (c ^ d ^ a) + words[14] + t; b = ((b<<15) | (b>>>(32-15)));

      a += (b ^ c ^ d) + words[1] + t; a = ((a<<3) | (a>>>(32-3)));
      d += (a ^ b ^ c) + words[9] + t; d = ((d<<9) | (d>>>(32-9)));
      c += (d ^ a ^ b) + words[5] + t; c = ((c<<11) | (c>>>(32-11)));
      b += (c ^ d ^ a) + words[13] + t; b = ((b<<15) | (b>>>(32-15)));

      a += (b ^ c ^ d) + words[3] + t; a = ((a<<3) | (a>>>(32-3)));
      d += (a ^ b ^ c) + words[11] + t; d = ((d<<9) | (d>>>(32-9)));
      c += (d ^ a ^ b) + words[7] + t; c = ((c<<11) | (c>>>(32-11)));
      b += (c ^ d ^ a) + words[15] + t; b = ((b<<15) | (b>>>(32-15)));

      // Add this block's result to the digest state.
      digestState[0] += a;
      digestState[1] += b;
      digestState[2] += c;
      digestState[3] += d;

      // Resetting the offset here lets update and finish treat the buffer as empty after each
      // block.
      bufferOffset = 0;
   }
}
