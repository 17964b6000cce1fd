/*
 * Implements the XTEA block cipher on 8-byte blocks with a 128-bit key held as four ints. Keys and
 * blocks are read and written big-endian. encipher and decipher work on the block in place for a
 * given round count. Mode 0 uses a variant round function and any other mode the standard one; a
 * block must be deciphered with the same mode and round count it was enciphered with.
 */
package QuabeTix;

public class XteaCipher extends ModeCipherParams
{ 
    private static int readInt(byte[] buf, int off)
    {
        // Big-endian: byte 0 becomes the top 8 bits, and each mask removes sign extension from the
        // byte promotion.
        int v = (buf[off] << 24) & ~0x00ffffff |
                (buf[off + 1] << 16) & 0x00ff0000 |
                (buf[off + 2] << 8) & 0x0000ff00 |
                buf[off + 3] & 0x000000ff;

        return v;
    }

    private static void writeInt(int v, byte[] buf, int off)
    {
        buf[off + 0] = (byte)(v >>> 24);
        buf[off + 1] = (byte)(v >>> 16);
        buf[off + 2] = (byte)(v >>> 8);
        buf[off + 3] = (byte)v;
    }

    /**
     * Reads 16 key bytes as four big-endian words; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    static void loadKey(byte[] kd, int[] k)
    {
        for (int i = 0; i < 4; i++)
        {
            k[i] = readInt(kd, i*4);
        }
    }

    static void encipher(byte[] v, int[] k, int numRounds, int mode)
    {
        int y = readInt(v, 0);
        int z = readInt(v, 4);
        int sum = 0;
        int delta = 0x9e3779b9;
        int n = numRounds;

        if (mode == 0)
        {
            while (n-- > 0)
            {
                // variant: the shifted terms are XORed separately
                y += (z << 4) ^ ((z >>> 5) + z) ^ (sum + k[sum & 3]);
                sum += delta;
                // z uses the sum after it is increased and picks the key word from bits 11 and 12
                // of sum.
                z += (y << 4) ^ ((y >>> 5) + y) ^ (sum + k[(sum >>> 11) & 3]);
            }
        }
        else
        {
            while (n-- > 0)
            {
                // Shifts bind tighter than XOR, so this is ((z<<4) ^ (z>>>5)) + z, the standard
                // mix; mode 0 instead adds z to z>>>5 before the XOR.
                y += (((z << 4) ^ z >>> 5) + z) ^ (sum + k[sum & 3]);
                sum += delta;
                z += (((y << 4) ^ y >>> 5) + y) ^ (sum + k[(sum >>> 11) & 3]);
            }
        }
        writeInt(y, v, 0);
        writeInt(z, v, 4);
    }

    static void decipher(byte[] v, int[] k, int numRounds, int mode)
    {
        int delta = 0x9e3779b9;
        int sum;
        if (numRounds == 32)
        {
            // 32 rounds times delta wraps modulo 2^32 to 0xc6ef3720, the same value the general
            // product gives; int overflow wraps the product for any count.
            sum = 0xc6ef3720;
        }
        else
        {
            sum = numRounds * delta;
        }
        int y = readInt(v, 0);
        int z = readInt(v, 4);
        int n = numRounds;

        if (mode == 0)
        {
            while (n-- > 0)
            {
                // Rounds are undone in reverse: z first, since encipher changed it last, with sum
                // still holding the value it had then.
                z -= (y << 4) ^ ((y >>> 5) + y) ^ (sum + k[(sum >>> 11) & 3]);
                sum -= delta;
                y -= (z << 4) ^ ((z >>> 5) + z) ^ (sum + k[sum & 3]);
            }
        }
        else
        {
            while (n-- > 0)
            {
                z -= (((y << 4) ^ y >>> 5) + y) ^ (sum + k[(sum >>> 11) & 3]);
                sum -= delta;
                y -= (((z << 4) ^ z >>> 5) + z) ^ (sum + k[sum & 3]);
            }
        }
        writeInt(y, v, 0);
        writeInt(z, v, 4);
    }

}
