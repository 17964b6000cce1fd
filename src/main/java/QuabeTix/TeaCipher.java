/*
 * Static TEA helpers: big-endian conversion between bytes and 32-bit words, loading a 16-byte key
 * into four words, and in-place encryption and decryption of one 8-byte block for a given number
 * of rounds. decrypt runs the encrypt steps in reverse, starting sum at delta times rounds so it
 * retraces the same sequence of sums.
 */
package QuabeTix;

/**
 * Implementation of the TEA (Tiny Encryption Algorithm) Block Cipher.
 * This class should not be used directly outside this package.
 */
public class TeaCipher extends AesAlgorithm {


    private static int readInt(byte[] buffer, int offset) {
        // Each byte is masked after shifting to strip sign extension. Example: bytes 0x12 0x34
        // 0x56 0x78 give 0x12345678.
        return (buffer[offset] << 24) & 0xff000000
                | (buffer[offset + 1] << 16) & 0x00ff0000
                | (buffer[offset + 2] << 8) & 0x0000ff00
                | buffer[offset + 3] & 0x000000ff;
    }

    private static void writeInt(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte)(value >>> 24);
        buffer[offset + 1] = (byte)(value >>> 16);
        buffer[offset + 2] = (byte)(value >>> 8);
        buffer[offset + 3] = (byte)value;
    }

    /**
     * key must hold at least 16 bytes, read as four big-endian words.
     */
    static void loadKey(byte[] key, int[] data) {
        for (int i = 0; i < 4; ++i) {
            data[i] = readInt(key, i * 4);
        }
    }


    static void encrypt(byte[] buffer, int[] key, int rounds) {
        int v0 = readInt(buffer, 0);
        int v1 = readInt(buffer, 4);
        int sum = 0;
        int delta = 0x9e3779b9;

        for(int i = 0; i < rounds; ++i) {
            sum += delta;
            // Int arithmetic wraps modulo 2^32, and >>> keeps the right shift unsigned. Since +
            // binds tighter than ^, each line XORs three sums.
            v0 += ((v1 << 4) + key[0]) ^ v1 + sum ^ (v1 >>> 5) + key[1];
            v1 += ((v0 << 4) + key[2]) ^ v0 + sum ^ (v0 >>> 5) + key[3];
        }

        writeInt(v0, buffer, 0);
        writeInt(v1, buffer, 4);
    }

    static void decrypt(byte[] buffer, int[] key, int rounds) {
        int v0 = readInt(buffer, 0);
        int v1 = readInt(buffer, 4);
        int sum;
        int delta = 0x9e3779b9;
        // 0xc6ef3720 is delta * 32 wrapped to 32 bits, the same value the else branch computes for
        // 32 rounds.
        if (rounds == 32)
            sum = 0xc6ef3720;
        else
            sum = delta * rounds;
        for(int i = 0; i < rounds; ++i) {
            // v1 is undone before v0, the reverse of encrypt's order, and sum steps down after
            // each round.
            v1 -= ((v0 << 4) + key[2]) ^ v0 + sum ^ (v0 >>> 5) + key[3];
            v0 -= ((v1 << 4) + key[0]) ^ v1 + sum ^ (v1 >>> 5) + key[1];
            sum -= delta;
        }

        writeInt(v0, buffer, 0);
        writeInt(v1, buffer, 4);
    }


}
