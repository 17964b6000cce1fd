package QuabeTix;

/**
 * AES-GCM (NIST SP 800-38D) over a BufferState: indices and offset hold the AES round keys and
 * rounds; key holds H, iv the pre-counter block J0, data the current counter block, state the
 * GHASH accumulator, counter and total the AAD and data lengths in bytes, and blockSize the stage
 * (2 once the AAD is in). Data is processed in 16-byte blocks; only the last block may be short.
 */
class GcmEngine {

  private static void encrypt(BufferState s, byte[] block) {
    BlockCipherCore.encryptBlock(block, s.indices, s.offset);
  }

  // X = (X ^ block) * H in GF(2^128), bits numbered from the left as GCM does.
  private static void ghashBlock(BufferState s, byte[] block, int off, int len) {
    long x0 = s.state[0], x1 = s.state[1];
    for (int i = 0; i < len; i++) {
      int shift = 56 - 8 * (i % 8);
      if (i < 8) x0 ^= (long) (block[off + i] & 0xFF) << shift;
      else x1 ^= (long) (block[off + i] & 0xFF) << shift;
    }
    long h0 = 0, h1 = 0;
    for (int i = 0; i < 8; i++) {
      h0 = (h0 << 8) | (s.key[i] & 0xFF);
      h1 = (h1 << 8) | (s.key[i + 8] & 0xFF);
    }
    long z0 = 0, z1 = 0, v0 = h0, v1 = h1;
    for (int i = 0; i < 128; i++) {
      long bit = i < 64 ? (x0 >>> (63 - i)) & 1 : (x1 >>> (127 - i)) & 1;
      if (bit != 0) {
        z0 ^= v0;
        z1 ^= v1;
      }
      boolean lsb = (v1 & 1) != 0;
      v1 = (v1 >>> 1) | (v0 << 63);
      v0 >>>= 1;
      if (lsb) v0 ^= 0xE100000000000000L;
    }
    s.state[0] = z0;
    s.state[1] = z1;
  }

  private static void ghash(BufferState s, byte[] data, int off, int len) {
    for (int i = 0; i < len; i += 16) ghashBlock(s, data, off + i, Math.min(16, len - i));
  }

  private static void inc32(byte[] counter) {
    for (int i = 15; i >= 12; i--) {
      if (++counter[i] != 0) break;
    }
  }

  static void reset(BufferState s) {
    s.key = new byte[16];
    encrypt(s, s.key);
    s.state = new long[2];
    s.counter = 0;
    s.total = 0;
    s.blockSize = 0;
  }

  static void setIV(BufferState s, byte[] iv) {
    byte[] j0 = new byte[16];
    if (iv.length == 12) {
      System.arraycopy(iv, 0, j0, 0, 12);
      j0[15] = 1;
    } else {
      ghash(s, iv, 0, iv.length);
      byte[] lengths = new byte[16];
      long bits = (long) iv.length * 8;
      for (int i = 0; i < 8; i++) lengths[15 - i] = (byte) (bits >>> (8 * i));
      ghashBlock(s, lengths, 0, 16);
      for (int i = 0; i < 8; i++) {
        j0[i] = (byte) (s.state[0] >>> (56 - 8 * i));
        j0[i + 8] = (byte) (s.state[1] >>> (56 - 8 * i));
      }
      s.state = new long[2];
    }
    s.iv = j0;
    s.data = j0.clone();
    s.blockSize = 1;
  }

  static void addAad(BufferState s, byte[] aad) {
    if (aad != null) {
      ghash(s, aad, 0, aad.length);
      s.counter += aad.length;
    }
    s.blockSize = 2;
  }

  static void process(BufferState s, byte[] in, byte[] out, boolean encrypting) {
    for (int pos = 0; pos < in.length; pos += 16) {
      int n = Math.min(16, in.length - pos);
      inc32(s.data);
      byte[] ks = s.data.clone();
      encrypt(s, ks);
      for (int i = 0; i < n; i++) out[pos + i] = (byte) (in[pos + i] ^ ks[i]);
      ghashBlock(s, encrypting ? out : in, pos, n);
    }
    s.total += in.length;
  }

  /** Fills tag (up to 16 bytes) with the authentication tag of what was processed. */
  static void computeTag(BufferState s, byte[] tag) {
    byte[] lengths = new byte[16];
    long aadBits = s.counter * 8, dataBits = s.total * 8;
    for (int i = 0; i < 8; i++) {
      lengths[7 - i] = (byte) (aadBits >>> (8 * i));
      lengths[15 - i] = (byte) (dataBits >>> (8 * i));
    }
    ghashBlock(s, lengths, 0, 16);
    byte[] t = s.iv.clone();
    encrypt(s, t);
    for (int i = 0; i < tag.length; i++) {
      long word = i < 8 ? s.state[0] : s.state[1];
      tag[i] = (byte) (t[i] ^ (word >>> (56 - 8 * (i % 8))));
    }
  }
}
