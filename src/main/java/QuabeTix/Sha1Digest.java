/*
 * Computes a SHA-1 digest incrementally. update copies input into a 64-byte block buffer,
 * processes each full block and keeps a 64-bit bit count in two ints. finish pads the last block
 * with the length and emits the five state words as 20 big-endian bytes. Both entry points throw
 * when ProviderSettings disallows weak algorithms. After finish, further finish calls skip padding
 * and read out the same state until reset starts a new message.
 */
package QuabeTix;

public class Sha1Digest extends DigestBase {

  // Number of rounds.
  //
  private static final int ROUNDS = 80;

  // Round constants
  //
  private static final int[] roundConstants = new int[] {
      0x5A827999,
      0x6ED9EBA1,
      0x8F1BBCDC,
      0xCA62C1D6
  };

  // Hash state; only the first five words are used.
  //
  private int[] hashState = new int[20];

  /**
   * Bytes waiting in buffer; between calls this is 0 to 63, because a full block is processed at
   * once.
   */
  private int bufferLength = 0;

  // Current message block buffer.
  //
  private byte[] buffer = new byte[64];

  // Total message size, in bits.
  //
  private int countHigh = 0;
  private int countLow = 0;

  private boolean finished = false;

  // Expanded message block.
  //
  private int[] schedule = new int[ROUNDS];

  // Construct a new Sha1Digest object.
  //
  public Sha1Digest() {

    digestLength = 160;

    reset();
  }

  // Copies the complete digest state.

  @Override
  public Object clone() throws CloneNotSupportedException {
    Sha1Digest newDigest = new Sha1Digest ();

    for (int idx = 0; idx < 20; idx++)
        newDigest.hashState[idx] = hashState[idx];
    newDigest.bufferLength = bufferLength;
    for (int idx = 0; idx < buffer.length; idx++)
        newDigest.buffer[idx] = buffer[idx];
    newDigest.countHigh = countHigh;
    newDigest.countLow = countLow;
    newDigest.finished = finished;
    for (int idx = 0; idx < schedule.length; idx++)
        newDigest.schedule[idx] = schedule[idx];

    return newDigest;
  }

  // Perform object initialisation.
  //
  @Override
  public void reset() {

    countLow = 0;
    countHigh = 0;
    bufferLength = 0;

    // The standard SHA-1 starting values of the five state words.
    hashState[0] = 0x67452301;
    hashState[1] = 0xEFCDAB89;
    hashState[2] = 0x98BADCFE;
    hashState[3] = 0x10325476;
    hashState[4] = 0xC3D2E1F0;

    finished = false;
  }

  // Run the hash function.
  //
  @Override
  protected byte[] finish() {

    // SHA-1 is deprecated
    //
    if (!ProviderSettings.allowWeakAlgorithms)
      throw new ProtocolException(702, "SHA1 is deprecated.");

    // The finished flag keeps a second finish from padding again.
    if (!finished) {
      padBlock();

      for (int idx = 0; idx < 64; idx++)
        buffer[idx] = 0;

      countLow = 0;
      countHigh = 0;

      finished = true;
    }

    digest = new byte[20];
    for (int idx = 0; idx < 20; idx++)
      digest[idx] = (byte) (hashState[idx >>> 2] >>> (3 - (idx & 3)) * 8);

    return digest;
  }

  // Update the digest with a buffer.
  //
  @Override
  protected void update(byte[] data, int offset, int size) {

    // SHA-1 is deprecated
    //
    if (!ProviderSettings.allowWeakAlgorithms)
      throw new ProtocolException(702, "SHA1 is deprecated.");

    if (data == null)
      throw new NullParameterException("data");

    int ofs = offset;
    int len = size;
    int n = 0;

    while (len > 0) {
      // Takes only what fits in the current block: with 40 bytes buffered and 100 offered, 24
      // complete the block, then a full 64 follow, leaving 12 buffered.
      n = Math.min(len, 64 - bufferLength);

      NetworkUtils.copyBytes(data, ofs, buffer, bufferLength, n);

      ofs += n;
      len -= n;
      bufferLength += n;

      int newLow = countLow + n * 8 /* bits per octet */;

      // A change from negative to non-negative means the low 32 bits wrapped, so the carry goes
      // into countHigh.
      if (countLow < 0 && newLow >= 0)
        if (++countHigh == 0) break;

      countLow = newLow;

      if (bufferLength == 64)
        processBlock();
    }
  }

  // Process the standard 512 bit message block.
  //
  private void processBlock() {

    // Expand the message block into 80 words.
    //
    for (int t = 0; t < 16; t++) {
      // Bytes are loaded big-endian; the masks strip the sign extension from promoting a byte to
      // an int.
      schedule[t] = (buffer[t * 4] << 24) & 0xFF000000;
      schedule[t] |= (buffer[t * 4 + 1] << 16) & 0xFF0000;
      schedule[t] |= (buffer[t * 4 + 2] << 8)  & 0xFF00;
      schedule[t] |= buffer[t * 4 + 3] & 0xFF;
    }

    for (int t = 16; t < ROUNDS; t++) {
      int w = schedule[t - 3] ^ schedule[t - 8] ^ schedule[t - 14] ^ schedule[t - 16];

      // Each expanded word is the XOR of four earlier words, rotated left by one.
      schedule[t] = (w >>> 31) | (w << 1);
    }

    // Load the working registers.
    //
    int a = hashState[0];
    int b = hashState[1];
    int c = hashState[2];
    int d = hashState[3];
    int e = hashState[4];

    int t = 0;

    // Rounds 0 through 19.
    //
    for (; t < 20; t++) {
      // a is rotated left by 5, and c receives b rotated left by 30; rounds 0 to 19 use the choose
      // function, with b selecting between c and d.
      int temp = a << 5 | a >>> 27;

      temp = temp + ((b & c) | (~b & d)) + e + schedule[t];

      temp = temp + roundConstants[0];

      e = d;
      d = c;
      c = b >>> 2 | b << 30;
      b = a;
      a = temp;
    }

    for (; t < 40; t++) {
      int temp = a << 5 | a >>> 27;

      // Rounds 20 to 39 and 60 to 79 use the parity function.
      temp = temp + (b ^ c ^ d) + e + schedule[t];

      temp = temp + roundConstants[1];

      e = d;
      d = c;
      c = b >>> 2 | b << 30;
      b = a;
      a = temp;
    }

    for (; t < 60; t++) {
      int temp = a << 5 | a >>> 27;

      // Rounds 40 to 59 use the majority of b, c and d.
      temp = temp + ((b & c) | (b & d) | (c & d)) + e + schedule[t];

      temp = temp + roundConstants[2];

      e = d;
      d = c;
      c = b >>> 2 | b << 30;
      b = a;
      a = temp;
    }

    for (; t < 80; t++) {
      int temp = a << 5 | a >>> 27;

      temp = temp + (b ^ c ^ d) + e + schedule[t];

      temp = temp + roundConstants[3];

      e = d;
      d = c;
      c = b >>> 2 | b << 30;
      b = a;
      a = temp;
    }

    // Update the hash state.
    //
    hashState[0] += a;
    hashState[1] += b;
    hashState[2] += c;
    hashState[3] += d;
    hashState[4] += e;

    // Marks the block as consumed, so update and padBlock refill it from the start.
    bufferLength = 0;
  }

  // Add padding to round out the final block.
  //
  private void padBlock() {

    // More than 55 bytes leaves no room for the 0x80 marker plus the 8-byte length, so a second
    // block is needed: with 60 bytes the marker goes at 60, zeros fill to 64, that block is
    // processed, then zeros fill the next block up to 56.
    if (bufferLength > 55) {
      buffer[bufferLength++] = (byte) 0x80;

      while (bufferLength < 64) buffer[bufferLength++] = 0;

      processBlock();

      while (bufferLength < 56) buffer[bufferLength++] = 0;
    } else {
      buffer[bufferLength++] = (byte) 0x80;

      while (bufferLength < 56) buffer[bufferLength++] = 0;
    }

    // The 64-bit message length in bits is stored big-endian in the last eight bytes.
    buffer[56] = (byte) (countHigh >>> 24);
    buffer[57] = (byte) (countHigh >>> 16);
    buffer[58] = (byte) (countHigh >>> 8);
    buffer[59] = (byte) countHigh;

    buffer[60] = (byte) (countLow >>> 24);
    buffer[61] = (byte) (countLow >>> 16);
    buffer[62] = (byte) (countLow >>> 8);
    buffer[63] = (byte) countLow;

    processBlock();
  }
}
