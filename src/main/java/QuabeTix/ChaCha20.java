/*
 * Implements the ChaCha stream cipher with 20 rounds. setup builds a 16-word state from a 32-byte
 * key, a nonce and a counter. Each 64-byte key stream block is computed from a copy of that state
 * and XORed into the caller's buffer in place, so encryptBytes and decryptBytes do the same thing.
 * The instance keeps the current block and the offset n into it, so consecutive calls continue one
 * stream across buffer boundaries. Without setup the state stays all zeros, and reset returns
 * everything to that state.
 */
package QuabeTix;

public class ChaCha20 {

  private int[] state;
  private int[] ke;
  /**
   * Holds the current key stream block of 64 bytes (256 / 4).
   */
  private byte[] keyStream;
  /**
   * Offset into keyStream where the next call starts, always kept in 0..63.
   */
  private int n;
  private long counter;

  public ChaCha20() {
    state = new int[16];
    ke = new int[16];
    keyStream = new byte[256 / 4];
    n = 0;
    counter = 0;
    reset();
  }

  public void reset() {
    for (int i = 0; i < 16; i++) {
      ke[i] = 0;
      state[i] = 0;
    }
    for (int i = 0; i < 64; i++) {
      keyStream[i] = 0;
    }
    n = 0;
    counter = 0;
  }

  /**
   * Reads four bytes as a little-endian int; masking after each shift drops sign extension, so a
   * byte 0x80 contributes 0x80 rather than 0xFFFFFF80.
   */
  private static int readLeInt(final byte[] data, final int index) {
    int b0 = data[index] & 0xff;
    int b1 = (data[index + 1] << 8) & 0xff00;
    int b2 = (data[index + 2] << 16) & 0xff0000;
    int b3 = (data[index + 3] << 24) & 0xff000000;
    return b0 | b1 | b2 | b3;
  }

  /**
   * Writes the lowest byte first, the inverse of readLeInt.
   */
  public static void writeLeInt(final int value, final byte[] buffer, int index) {
    buffer[index++] = (byte) value;
    buffer[index++] = (byte) (value >>> 8);
    buffer[index++] = (byte) (value >>> 16);
    buffer[index++] = (byte) (value >>> 24);
  }

  public void setup(final byte[] key, final byte[] nonce, final long counter) {
    initState(this.state, key, nonce, counter);
    // Zeroing n makes the next byte processed generate a fresh block from the new counter instead
    // of reusing stale key stream.
    n = 0;
  }

  public void encryptBytes(final byte[] cipherText) throws ProtocolException {
    xorKeystream(cipherText, state, ke, keyStream, n);
    // Keeps the stream position across calls; after 10 bytes from n = 0, n is 10, and a following
    // 60-byte call uses offsets 10 to 63, then wraps to 0 and generates a new block for its last 6
    // bytes.
    n = (n + cipherText.length) % keyStream.length;
  }

  public void decryptBytes(final byte[] plainText) throws ProtocolException {
    xorKeystream(plainText, state, ke, keyStream, n);
    n = (n + plainText.length) % keyStream.length;
  }

  private static final int[] SIGMA = {0x61707865, 0x3320646e, 0x79622d32, 0x6b206574};

  /**
   * Each loop pass runs a column round and a diagonal round, so 20 rounds means 10 passes over the
   * working copy ke. Afterwards each word of ke is added to the matching state word and written
   * little-endian, giving 16 words, which is 64 bytes of key stream; state itself is left
   * unchanged.
   */
  private static void chachaRounds(int rounds, final int[] state, final int[] ke, final byte[] keyStream) {
    System.arraycopy(state, 0, ke, 0, state.length);
    for (; rounds > 0; rounds -= 2) {
      // Column rounds
      ke[0] += ke[4];
      ke[12] = rotl(ke[12] ^ ke[0], 16);
      ke[8] += ke[12];
      ke[4] = rotl(ke[4] ^ ke[8], 12);
      ke[0] += ke[4];
      ke[12] = rotl(ke[12] ^ ke[0], 8);
      ke[8] += ke[12];
      ke[4] = rotl(ke[4] ^ ke[8], 7);
      ke[1] += ke[5];
      ke[13] = rotl(ke[13] ^ ke[1], 16);
      ke[9] += ke[13];
      ke[5] = rotl(ke[5] ^ ke[9], 12);
      ke[1] += ke[5];
      ke[13] = rotl(ke[13] ^ ke[1], 8);
      ke[9] += ke[13];
      ke[5] = rotl(ke[5] ^ ke[9], 7);
      ke[2] += ke[6];
      ke[14] = rotl(ke[14] ^ ke[2], 16);
      ke[10] += ke[14];
      ke[6] = rotl(ke[6] ^ ke[10], 12);
      ke[2] += ke[6];
      ke[14] = rotl(ke[14] ^ ke[2], 8);
      ke[10] += ke[14];
      ke[6] = rotl(ke[6] ^ ke[10], 7);
      ke[3] += ke[7];
      ke[15] = rotl(ke[15] ^ ke[3], 16);
      ke[11] += ke[15];
      ke[7] = rotl(ke[7] ^ ke[11], 12);
      ke[3] += ke[7];
      ke[15] = rotl(ke[15] ^ ke[3], 8);
      ke[11] += ke[15];
      ke[7] = rotl(ke[7] ^ ke[11], 7);
      // Diagonal rounds
      ke[0] += ke[5];
      ke[15] = rotl(ke[15] ^ ke[0], 16);
      ke[10] += ke[15];
      ke[5] = rotl(ke[5] ^ ke[10], 12);
      ke[0] += ke[5];
      ke[15] = rotl(ke[15] ^ ke[0], 8);
      ke[10] += ke[15];
      ke[5] = rotl(ke[5] ^ ke[10], 7);
      ke[1] += ke[6];
      ke[12] = rotl(ke[12] ^ ke[1], 16);
      ke[11] += ke[12];
      ke[6] = rotl(ke[6] ^ ke[11], 12);
      ke[1] += ke[6];
      ke[12] = rotl(ke[12] ^ ke[1], 8);
      ke[11] += ke[12];
      ke[6] = rotl(ke[6] ^ ke[11], 7);
      ke[2] += ke[7];
      ke[13] = rotl(ke[13] ^ ke[2], 16);
      ke[8] += ke[13];
      ke[7] = rotl(ke[7] ^ ke[8], 12);
      ke[2] += ke[7];
      ke[13] = rotl(ke[13] ^ ke[2], 8);
      ke[8] += ke[13];
      ke[7] = rotl(ke[7] ^ ke[8], 7);
      ke[3] += ke[4];
      ke[14] = rotl(ke[14] ^ ke[3], 16);
      ke[9] += ke[14];
      ke[4] = rotl(ke[4] ^ ke[9], 12);
      ke[3] += ke[4];
      ke[14] = rotl(ke[14] ^ ke[3], 8);
      ke[9] += ke[14];
      ke[4] = rotl(ke[4] ^ ke[9], 7);
    }
    for (int i = 0; i < state.length; i++) {
      writeLeInt(ke[i] + state[i], keyStream, i * 4);
    }
  }

  public static void initState(final int[] state, final byte[] key, final byte[] nonce, final long counter) {
    // The four fixed constant words fill state words 0 to 3, and the 32-byte key fills words 4 to
    // 11.
    System.arraycopy(SIGMA, 0, state, 0, 4);
    state[4] = readLeInt(key, 0 * 4);
    state[5] = readLeInt(key, 1 * 4);
    state[6] = readLeInt(key, 2 * 4);
    state[7] = readLeInt(key, 3 * 4);
    state[8] = readLeInt(key, 4 * 4);
    state[9] = readLeInt(key, 5 * 4);
    state[10] = readLeInt(key, 6 * 4);
    state[11] = readLeInt(key, 7 * 4);
    // A 12-byte nonce gets a 32-bit counter in word 12. An 8-byte nonce gets a 64-bit counter
    // split low into 12 and high into 13. Any other length leaves words 12 to 15 as they were.
    if (nonce.length == 12) {
      state[12] = (int) counter;
      state[13] = readLeInt(nonce, 0 * 4);
      state[14] = readLeInt(nonce, 1 * 4);
      state[15] = readLeInt(nonce, 2 * 4);
    } else if (nonce.length == 8) {
      state[12] = (int) counter;
      state[13] = (int) (counter >>> 32);
      state[14] = readLeInt(nonce, 0 * 4);
      state[15] = readLeInt(nonce, 1 * 4);
    }
  }

  /**
   * A block is generated only when the position reaches offset 0, so the first byte after setup
   * produces the block for the initial counter. Later bytes reuse that block until the offset
   * wraps again.
   */
  static void xorKeystream(final byte[] cipherText, final int[] state, final int[] ke, final byte[] keyStream, final int n) throws ProtocolException {
    int offset;
    for (int i = 0; i < cipherText.length; i++) {
      offset = (i + n) % keyStream.length;
      if (offset == 0) {
        chachaRounds(20, state, ke, keyStream);
        // The counter is advanced right after each block so the next block differs; once word 12
        // wraps back to zero an exception is thrown instead.
        state[12]++;
        if (state[12] == 0) {
          throw new ProtocolException("The ChaCha counter overflow.");
        }
      }

      cipherText[i] = (byte) (cipherText[i] ^ keyStream[offset]);
    }
  }

  /**
   * Rotates left; the shown calls use 16, 12, 8 and 7 bits.
   */
  private static int rotl(final int value, final int bits) {
    return (value << bits) | (value >>> (32 - bits));
  }
}
