/*
 * Computes a 256-bit digest with the SHA-256 block structure: input is collected in a 64-byte
 * buffer, each full block is compressed into eight 32-bit state words, and a 64-bit count of input
 * bits is kept in two ints. finish pads the last block with a marker byte, zeros and the
 * big-endian bit count, then writes the state words out big-endian. update, processBlock and
 * padBuffer share the buffer, count and state; reset restores the starting words and clears the
 * rest.
 */
package QuabeTix;

public class Sha256Digest2 extends DigestBase {
   public static final int[] roundConstants = new int[]{1116352408, 1899447441, -1245643825, -373957723, 961987163, 1508970993, -1841331548, -1424204075, -670586216, 310598401, 607225278, 1426881987, 1925078388, -2132889090, -1680079193, -1046744716, -459576895, -272742522, 264347078, 604807628, 770255983, 1249150122, 1555081692, 1996064986, -1740746414, -1473132947, -1341970488, -1084653625, -958395405, -710438585, 113926993, 338241895, 666307205, 773529912, 1294757372, 1396182291, 1695183700, 1986661051, -2117940946, -1838011259, -1564481375, -1474664885, -1035236496, -949202525, -778901479, -694614492, -200395387, 275423344, 430227734, 506948616, 659060556, 883997877, 958139571, 1322822218, 1537002063, 1747873779, 1955562222, 2024104815, -2067236844, -1933114872, -1866530822, -1538233109, -1090935817, -965641998};
   protected int[] hashState = new int[8];
   private int bufferCount = 0;
   private byte[] buffer = new byte[64];
   private int bitCountHigh = 0;
   private int bitCountLow = 0;
   private boolean padded = false;
   /**
    * Set once the bit count wraps past 2^64 - 1; update then ignores further input until reset.
    */
   private boolean lengthOverflow = false;

   public Sha256Digest2() {
      this.digestLength = 256;
      this.reset();
   }

   /**
    * Copies into an already constructed target; digestLength stays as the target's constructor set
    * it.
    */
   protected void copyTo(Sha256Digest2 target) {
      int index = 0;

      while(true) {
         int[] source = this.hashState;
         if (index >= source.length) {
            target.bufferCount = this.bufferCount;

            for(index = 0; index < this.buffer.length; ++index) {
               target.buffer[index] = this.buffer[index];
            }

            target.bitCountHigh = this.bitCountHigh;
            target.bitCountLow = this.bitCountLow;
            target.padded = this.padded;
            target.lengthOverflow = this.lengthOverflow;
            return;
         }

         target.hashState[index] = source[index];
         ++index;
      }
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      Sha256Digest2 copy = new Sha256Digest2();
      this.copyTo(copy);
      return copy;
   }

   @Override
   public void reset() {
      this.bitCountLow = 0;
      this.bitCountHigh = 0;
      this.bufferCount = 0;
      int[] state = this.hashState;
      state[0] = 1779033703;
      state[1] = -1150833019;
      state[2] = 1013904242;
      state[3] = -1521486534;
      state[4] = 1359893119;
      state[5] = -1694144372;
      state[6] = 528734635;
      state[7] = 1541459225;
      this.padded = false;
      this.lengthOverflow = false;
   }

   @Override
   protected byte[] finish() {
      // Padding runs once; buffer and counts are then cleared, so a second finish returns the same
      // digest from hashState until reset.
      if (!this.padded) {
         this.padBuffer();

         for(int index = 0; index < this.buffer.length; ++index) {
            this.buffer[index] = 0;
         }

         this.bitCountLow = 0;
         this.bitCountHigh = 0;
         this.padded = true;
      }

      this.digest = new byte[this.digestLength / 8];

      // big-endian output of the state words
      for(int index = 0; index < this.digest.length; ++index) {
         // index>>>2 picks the word and ((3-index)&3)*8 the shift, so index 5 reads word 1 shifted
         // right by 16.
         this.digest[index] = (byte)(this.hashState[index >>> 2] >>> ((3 - index & 3) << 3));
      }

      return this.digest;
   }

   @Override
   protected void update(byte[] data, int offset, int length) {
      if (data == null) {
         throw new NullParameterException("data");
      } else {
         // A full buffer is compressed at once, so bufferCount stays below 64 between calls.
         while(length > 0 && !this.lengthOverflow) {
            --length;
            this.buffer[this.bufferCount++] = data[offset];
            int next = offset + 1;
            // 64-bit bit counter kept as two ints
            if ((this.bitCountLow += 8) == 0 && ++this.bitCountHigh == 0) {
               // Reached only when both halves wrap to 0; the loop then stops consuming input.
               this.lengthOverflow = true;
            }

            if (this.bufferCount == 64) {
               this.processBlock();
            }

            offset = next;
         }

      }
   }

   private void processBlock() {
      int[] words = new int[64];

      for(int i = 0; i < 16; ++i) {
         byte[] block = this.buffer;
         int pos = i * 4;
         // Big-endian words; each shifted byte is masked because Java sign-extends bytes, which
         // would otherwise set the higher bits.
         words[i] = block[pos] << 24 & -16777216;
         int word = words[i];
         words[i] = block[pos + 1] << 16 & 16711680 | word;
         words[i] |= block[pos + 2] << 8 & 0xff00;
         word = words[i];
         words[i] = block[pos + 3] & 255 | word;
      }

      // Each later word adds words i-16 and i-7 to rotate-and-shift mixes of words i-15 and i-2.
      for(int i = 16; i < 64; ++i) {
         int back15 = i - 15;
         int s0 = this.rotateRight(words[back15], 7) ^ this.rotateRight(words[back15], 18) ^ words[back15] >>> 3;
         int back2 = i - 2;
         int s1 = this.rotateRight(words[back2], 17) ^ this.rotateRight(words[back2], 19);
         int sigma1 = words[back2] >>> 10 ^ s1;
         words[i] = words[i - 16] + s0 + words[i - 7] + sigma1;
      }

      int[] state = this.hashState;
      int a = state[0];
      int b = state[1];
      int c = state[2];
      int d = state[3];
      int e = state[4];
      int f = state[5];
      int g = state[6];
      int h = state[7];

      // All 64 rounds work on the copies a to h; the state is updated only after the last round.
      for(int round = 0; round < 64; ++round) {
         int temp2 = (this.rotateRight(a, 2) ^ this.rotateRight(a, 13) ^ this.rotateRight(a, 22)) + (a & b ^ a & c ^ b & c);
         int temp1 = h + (this.rotateRight(e, 6) ^ this.rotateRight(e, 11) ^ this.rotateRight(e, 25)) + (~e & g ^ e & f) + roundConstants[round] + words[round];
         int newE = d + temp1;
         d = c;
         h = g;
         c = b;
         g = f;
         b = a;
         f = e;
         a = temp2 + temp1;
         e = newE;
      }

      state = this.hashState;
      state[0] += a;
      state[1] += b;
      state[2] += c;
      state[3] += d;
      state[4] += e;
      state[5] += f;
      state[6] += g;
      state[7] += h;
      // Resetting bufferCount here lets update and padBuffer refill the buffer.
      this.bufferCount = 0;
   }

   /**
    * Appends -128, zeros up to offset 56, then the bit count big-endian at 56 to 63; the padding
    * writes to buffer directly, so the count is not raised.
    */
   private void padBuffer() {
      int pos = this.bufferCount;
      // From 56 buffered bytes on, marker and count no longer fit: with 56, the marker goes at 56,
      // bytes 57 to 63 are zeroed and compressed, then 0 to 55 are zeroed for a second block.
      if (pos > 55) {
         byte[] block = this.buffer;
         this.bufferCount = pos + 1;
         block[pos] = (byte)-128;

         while(true) {
            pos = this.bufferCount;
            if (pos >= 64) {
               break;
            }

            block = this.buffer;
            this.bufferCount = pos + 1;
            block[pos] = 0;
         }

         this.processBlock();

         while(true) {
            pos = this.bufferCount;
            if (pos >= 56) {
               break;
            }

            block = this.buffer;
            this.bufferCount = pos + 1;
            block[pos] = 0;
         }
      } else {
         byte[] block = this.buffer;
         this.bufferCount = pos + 1;
         block[pos] = (byte)-128;

         while(true) {
            pos = this.bufferCount;
            if (pos >= 56) {
               break;
            }

            block = this.buffer;
            this.bufferCount = pos + 1;
            block[pos] = 0;
         }
      }

      byte[] block = this.buffer;
      block[56] = (byte)(this.bitCountHigh >>> 24);
      block[57] = (byte)(this.bitCountHigh >>> 16);
      block[58] = (byte)(this.bitCountHigh >>> 8);
      block[59] = (byte)this.bitCountHigh;
      block[60] = (byte)(this.bitCountLow >>> 24);
      block[61] = (byte)(this.bitCountLow >>> 16);
      block[62] = (byte)(this.bitCountLow >>> 8);
      block[63] = (byte)this.bitCountLow;
      this.processBlock();
   }

   /**
    * For example, rotateRight(1, 2) gives 1<<30.
    */
   private int rotateRight(int value, int bits) {
      return value << 32 - bits | value >>> bits;
   }
}
