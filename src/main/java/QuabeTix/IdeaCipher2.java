package QuabeTix;

/**
 * IDEA block cipher: 64-bit blocks, 52 subkeys of 16 bits, and 8 rounds plus a final output
 * transformation.
 */
public class IdeaCipher2 extends BlockCipherParams {

    // IDEA block cipher primitives working on 16-bit words.

    // Read the next 16-bit unsigned value out of a byte sequence.
    private static short readShort(byte[] buffer, int offset) {
        int bigEnd = (buffer[offset] << 8) & 0x0000ff00;
        int littleEnd = (buffer[offset+1]) & 0x000000ff;
        return (short) (bigEnd | littleEnd);
    }

    // Write a 16-bit unsigned value to a byte sequence.
    private static void writeShort(short value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value >>> 8);
        buffer[offset+1] = (byte) value;
    }

    // Expand a key into a subkey array.
    // This expanded form can be used to cipher source blocks; invertKey
    // builds the decryption subkeys from it.
    static void expandKey(byte[] key, short[] subkeys) {
        for (int i = 0; i < subkeys.length; i++) {
            if (i < key.length / 2) {  // taken directly from the key bytes
                subkeys[i] = readShort(key, i * 2);
            } else {
                int bigEnd = ((i + 1) % 8 != 0 ? subkeys[i - 7] : subkeys[i - 15]) & 0x0000ffff;
                int littleEnd = ((i + 2) % 8 < 2 ? subkeys[i - 14] : subkeys[i - 6]) & 0x0000ffff;
                subkeys[i] = (short) ((bigEnd << 9 | littleEnd >>> 7) & 0x0000ffff);
            }
        }
    }

    // Produce the decryption subkeys for a key, inverting the subkeys of expandKey.
    static void invertKey(byte[] key, short[] subkeys) {
        // an additional scratch array is required
        short[] orig = new short[52];
        expandKey(key, orig);
        // The decryption subkeys run in reverse order: multiplicative keys are inverted mod 65537
        // and additive keys are negated mod 65536.
        subkeys[48] = mulInverse(orig[0]);
        subkeys[49] = (short) (-orig[1] & 0x0000ffff);
        subkeys[50] = (short) (-orig[2] & 0x0000ffff);
        subkeys[51] = mulInverse(orig[3]);
        int iOrig = 4;
        for (int iNew = 42; iNew >= 0; iNew -= 6) {
            subkeys[iNew + 4] = orig[iOrig++];
            subkeys[iNew + 5] = orig[iOrig++];
            subkeys[iNew] = mulInverse(orig[iOrig++]);
            // Between rounds the two additive keys trade places, matching the middle swap done in
            // cipherBlock.
            if (iNew > 0) {
                subkeys[iNew + 2] = (short) (-orig[iOrig++] & 0x0000ffff);
                subkeys[iNew + 1] = (short) (-orig[iOrig++] & 0x0000ffff);
            } else {
                // the additive subkeys of the first round are not swapped
                 subkeys[1] = (short) (-orig[iOrig++] & 0x0000ffff);
                 subkeys[2] = (short) (-orig[iOrig++] & 0x0000ffff);
            }
            subkeys[iNew + 3] = mulInverse(orig[iOrig++]);
        }
    }

    // Cipher a block of bytes in place, using the expanded subkey value for the operation.
    static void cipherBlock(byte[] buffer, short[] subkeys) {
        // read the four 16-bit words from the 8-byte block
        short x0 = readShort(buffer, 0);
        short x1 = readShort(buffer, 2);
        short x2 = readShort(buffer, 4);
        short x3 = readShort(buffer, 6);
        // compute the eight main rounds
        int xi = 0;
        // Each round uses 6 subkeys, so 8 rounds use 48 and the output step uses the last 4.
        for (int r = 8; r > 0; r--) {
            // do a quick multiplication
            short t0 = mulModulo(x0, subkeys[xi++]);
            // do a simple addition (discard carry out)
            short t1 = (short) ((x1 + subkeys[xi++]) & 0x0000ffff);
            short t2 = (short) ((x2 + subkeys[xi++]) & 0x0000ffff);
            // do a quick multiplication
            short t3 = mulModulo(x3, subkeys[xi++]);

            // do a trivial xor op as an interim step
            short t4 = (short) (t0 ^ t2);
            // do a quick multiplication
            t4 = mulModulo(t4, subkeys[xi++]);
            // xor the middle values
            short t5 = (short) (t1 ^ t3);
            // do a simple addition (discard carry out)
            t5 = (short) ((t5 + t4) & 0x0000ffff);
            // do a quick multiplication
            t5 = mulModulo(t5, subkeys[xi++]);
            // do another simple addition (discard carry out)
            short t6 = (short) ((t4 + t5) & 0x0000ffff);

            // save the results for the next round and switch the middle two values
            x0 = (short) (t0 ^ t5);
            x1 = (short) (t2 ^ t5);
            x2 = (short) (t1 ^ t6);
            x3 = (short) (t3 ^ t6);
        }

        // do the final quick-multiplications and middle swap
        x0 = mulModulo(x0, subkeys[xi++]);
        x2 = (short) ((x2 + subkeys[xi++]) & 0x0000ffff);
        x1 = (short) ((x1 + subkeys[xi++]) & 0x0000ffff);
        x3 = mulModulo(x3, subkeys[xi++]);

        // write the result back
        writeShort(x0, buffer, 0);
        writeShort(x2, buffer, 2);  // last swap step
        writeShort(x1, buffer, 4);  // last swap step
        writeShort(x3, buffer, 6);
    }

    // Multiplicative inverse modulo 2^16 + 1 (extended Euclid).
    private static short mulInverse(short value) {
        int x1 = 1;
        int x2 = 0;
        int y1 = 65537;  // 2^16 + 1
        int y2 = value & 0x0000ffff;
        // 0 (standing for 65536) and 1 are their own inverses and are returned as they are.
        if (y2 > 1) {
            for (;;) {
                int quotient = y1 / y2;
                int remainder = y1 % y2;
                if (remainder == 0) break;
                y1 = y2;
                y2 = remainder;
                int xx = x2 - quotient * x1;
                x2 = x1;
                x1 = xx;
            }
            // Bring a negative Bezout coefficient into the range 0 to 65536.
            if (x1 < 0) x1 += 65537;
            value = (short) (x1 & 0x0000ffff);
        }
        return value;
    }

    // Multiplication modulo 2^16 + 1, where 0 stands for 2^16.
    private static short mulModulo(short left, short right) {
        // Multiplication of two values is done as (a-1)(b-1)+(a-1)+(b-1)+1, which equals a*b, with
        // 0 meaning 65536 so that 0 maps to 65535. The 65537 reduction then uses low minus high,
        // since 2^16 is congruent to -1.
        int leftValue = ((left & 0x0000ffff) - 1) & 0x0000ffff;
        int rightValue = ((right & 0x0000ffff) - 1) & 0x0000ffff;

        int wl = leftValue * rightValue + leftValue + rightValue + 1;
        int low = wl & 0x0000ffff;
        int high = (wl >>> 16) & 0x0000ffff;
        return (short) ((low - high + (low > high ? 0 : 1)) & 0x0000ffff);
    }

}
