/*
 * Computes a Keccak sponge digest with a 512-bit output and a 72-byte rate. update collects bytes
 * in a buffer and passes each full rate block to absorb, which XORs it into the first nine lanes
 * and runs the 24-round permutation. finish pads the buffered tail, absorbs it and copies the
 * output bytes from the rate lanes. The state, buffer and position are shared across these calls
 * until reset, and clone copies them into a fresh instance.
 */
package QuabeTix;

/**
 * Keccak sponge with a 25-lane state of 64-bit words; rateBytes holds the rate in bytes,
 * so 72 means 72 bytes, or 9 lanes, absorbed per permutation.
 */
public class KeccakDigest extends DigestBase {
   public static final long[] roundConstants = new long[]{1L, 32898L, -9223372036854742902L, -9223372034707259392L, 32907L, 2147483649L, -9223372034707259263L, -9223372036854743031L, 138L, 136L, 2147516425L, 2147483658L, 2147516555L, -9223372036854775669L, -9223372036854742903L, -9223372036854743037L, -9223372036854743038L, -9223372036854775680L, 32778L, -9223372034707292150L, -9223372034707259263L, -9223372036854742912L, 2147483649L, -9223372034707259384L};
   public static final long[][] rotationOffsets = new long[][]{{0L, 36L, 3L, 41L, 18L}, {1L, 44L, 10L, 45L, 2L}, {62L, 6L, 43L, 15L, 61L}, {28L, 55L, 25L, 21L, 56L}, {27L, 20L, 39L, 8L, 14L}};
   /**
    * Indexed state[x][y]; lane number y*5+x is the order used both when absorbing and when reading
    * output.
    */
   protected long[][] state = (long[][])null;
   protected byte[] buffer = null;
   /**
    * Bytes waiting in buffer; update keeps it below rateBytes because a filled buffer is absorbed
    * at once.
    */
   protected int bufferPos = 0;
   protected int rateBytes;
   protected int paddingMode;

   public KeccakDigest() {
      this.digestLength = 512;
      this.rateBytes = 72;
      this.paddingMode = 2;
      this.reset();
   }

   /**
    * The target must already own its arrays, as a newly constructed digest does; the whole buffer
    * is copied, not just bufferPos bytes.
    */
   protected void copyTo(KeccakDigest target) {
      for(int x = 0; x < 5; ++x) {
         for(int y = 0; y < 5; ++y) {
            target.state[x][y] = this.state[x][y];
         }
      }

      byte[] source = this.buffer;
      System.arraycopy(source, 0, target.buffer, 0, source.length);
      target.bufferPos = this.bufferPos;
      target.rateBytes = this.rateBytes;
      target.digestLength = this.digestLength;
      target.paddingMode = this.paddingMode;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      KeccakDigest copy = new KeccakDigest();
      this.copyTo(copy);
      return copy;
   }

   @Override
   protected byte[] finish() {
      // Padding always adds between 1 and rateBytes bytes, so an empty tail still absorbs one full
      // block.
      byte[] padded = this.pad(this.buffer, this.bufferPos);
      this.absorb(padded, this.rateBytes);
      this.digest = new byte[this.digestLength / 8];
      int outPos = 0;

      // Only lanes inside the rate are read, 8 little-endian bytes each, up to digestLength/8
      // bytes; with 64 output bytes and 9 rate lanes, lanes 0 to 7 supply everything, so no
      // further permutation is run.
      for(int y = 0; y < 5; ++y) {
         for(int x = 0; x < 5; ++x) {
            if (y * 5 + x < this.rateBytes / 8) {
               long lane = this.state[x][y];
               for(int b = 0; b < 8 && outPos < this.digestLength / 8; ++b) {
                  this.digest[outPos] = (byte)lane;
                  ++outPos;
                  lane >>= 8;
               }
            }
         }
      }

      return this.digest;
   }

   @Override
   protected void update(byte[] data, int offset, int length) {
      if (data == null) {
         throw new NullParameterException("data");
      } else if (length < this.rateBytes - this.bufferPos) {
         System.arraycopy(data, offset, this.buffer, this.bufferPos, length);
         this.bufferPos += length;
      } else {
         // The buffer is topped up and absorbed, whole blocks go straight from data, and the tail
         // is kept: with 10 buffered, 100 new bytes and rate 72, 62 bytes complete the buffer and
         // the last 38 start it again.
         int consumed = 0;
         if (this.bufferPos > 0) {
            consumed = this.rateBytes - this.bufferPos;
            System.arraycopy(data, offset, this.buffer, this.bufferPos, consumed);
            this.absorb(this.buffer, this.rateBytes);
         }

         int remaining = length - consumed;
         if (remaining >= this.rateBytes) {
            int blockBytes = remaining - remaining % this.rateBytes;
            byte[] blocks = new byte[blockBytes];
            System.arraycopy(data, offset + consumed, blocks, 0, blockBytes);
            this.absorb(blocks, blocks.length);
         }

         int tail = remaining % this.rateBytes;
         this.bufferPos = tail;
         if (tail > 0) {
            System.arraycopy(data, offset + length - tail, this.buffer, 0, tail);
         }
      }

   }

   @Override
   public void reset() {
      this.bufferPos = 0;
      this.state = new long[5][];

      for(int x = 0; x < this.state.length; ++x) {
         this.state[x] = new long[5];
      }

      // 144 bytes is larger than the rate of 72, so only the first rateBytes bytes are used.
      this.buffer = new byte[144];
   }

   private byte[] pad(byte[] data, int length) {
      int rate = this.rateBytes;
      // Rounds up to the next rate multiple and always adds at least one byte: tails of 0 and of
      // 71 bytes both give 72.
      int paddedLength = length + rate - length % rate;
      byte[] padded = new byte[paddedLength];
      System.arraycopy(data, 0, padded, 0, length);
      // Also true when the tail is exactly rateBytes-1 bytes, leaving one byte for both the first
      // and last padding bits.
      if (length % this.rateBytes > this.rateBytes - 2) {
         // only one byte left: the first and the last padding bit share it
         padded[length] = this.paddingMode == 2 ? (byte)-122 : (byte)-127;
      } else {
         if (this.paddingMode == 2) {
            padded[length] = 6;
         } else {
            padded[length] = 1;
         }

         // A 70-byte tail puts the domain byte at index 70 and -128 at index 71; in the one-byte
         // case, -122 and -127 are 6 and 1 each combined with that -128.
         padded[paddedLength - 1] = -128;
      }

      return padded;
   }

   protected void absorb(byte[] data, int length) {
      int rate = this.rateBytes;
      if (length % rate != 0) {
         throw new ProtocolException("The message size must be an integral multiple of the block size.");
      } else {
         // Each block fills lanes 0 to laneCount-1 in row order; the remaining lanes form the
         // capacity and are never written by input.
         int laneCount = rate / 8;

         for(int block = 0; block < length / this.rateBytes; ++block) {
            for(int y = 0; y < 5; ++y) {
               for(int x = 0; x < 5; ++x) {
                  int rowStart = y * 5;
                  if (x + rowStart < laneCount) {
                     this.state[x][y] ^= readLane(data, (block * laneCount + x + rowStart) * 8);
                  }
               }
            }

            keccakPermute(this.state);
         }

      }
   }

   // little-endian 64-bit lane
   private static long readLane(byte[] data, int pos) {
      return (255L & (long)data[pos + 7]) << 56 | (255L & (long)data[pos + 6]) << 48 | (255L & (long)data[pos + 5]) << 40 | (255L & (long)data[pos + 4]) << 32 | (255L & (long)data[pos + 3]) << 24 | (255L & (long)data[pos + 2]) << 16 | (255L & (long)data[pos + 1]) << 8 | 255L & (long)data[pos];
   }

   private static void keccakPermute(long[][] lanes) {
      for(int round = 0; round < 24; ++round) {
         keccakRound(lanes, roundConstants[round]);
      }

   }

   private static void keccakRound(long[][] lanes, long roundConstant) {
      long[] columnParity = new long[5];
      long[] theta = new long[5];
      long[][] rotated = new long[5][];

      for(int x = 0; x < 5; ++x) {
         rotated[x] = new long[5];
      }

      // Theta: each column's parity, then every lane XORed with the left column's parity and the
      // right column's parity rotated one bit.
      for(int x = 0; x < 5; ++x) {
         columnParity[x] = lanes[x][1] ^ lanes[x][0] ^ lanes[x][2] ^ lanes[x][3] ^ lanes[x][4];
      }

      for(int x = 0; x < 5; ++x) {
         theta[x] = columnParity[(x + 4) % 5] ^ (columnParity[(x + 1) % 5] << 1 | columnParity[(x + 1) % 5] >>> 63);
      }

      for(int x = 0; x < 5; ++x) {
         for(int y = 0; y < 5; ++y) {
            lanes[x][y] ^= theta[x];
         }
      }

      for(int x = 0; x < 5; ++x) {
         for(int y = 0; y < 5; ++y) {
            // Rho and pi together: each lane is rotated by its offset and moved to (y, 2x+3y mod
            // 5). For offset 0 the right shift is by 64, which Java masks to 0, so the lane passes
            // through unchanged.
            rotated[y][mod(x * 2 + y * 3, 5)] = lanes[x][y] << (int)rotationOffsets[x][y] | lanes[x][y] >>> 64 - (int)rotationOffsets[x][y];
         }
      }

      for(int x = 0; x < 5; ++x) {
         for(int y = 0; y < 5; ++y) {
            // Chi reads only from rotated, so every lane is updated from the same round input.
            lanes[x][y] = rotated[x][y] ^ ~rotated[mod(x + 1, 5)][y] & rotated[mod(x + 2, 5)][y];
         }
      }

      lanes[0][0] ^= roundConstant;
   }

   /**
    * Gives a result in 0..modulus-1 even for negative values, e.g. mod(-1, 5) is 4; a negative
    * modulus negates both arguments.
    */
   private static int mod(int value, int modulus) {
      if (modulus < 0) {
         return mod(-value, -modulus);
      } else {
         value %= modulus;
         return value < 0 ? value + modulus : value;
      }
   }
}
