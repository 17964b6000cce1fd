package QuabeTix;

/**
 * Rijndael (FIPS 197 for the 16-byte AES block; 24- and 32-byte blocks as in the Rijndael
 * proposal): key expansion into big-endian round-key words and the block functions in place.
 */
class BlockCipherCore {
  private static final byte[] SBOX = new byte[256];
  private static final byte[] INV_SBOX = new byte[256];

  static {
    // The S-box is the multiplicative inverse in GF(2^8) followed by the affine map.
    int p = 1, q = 1;
    do {
      p = p ^ ((p << 1) & 0xFF) ^ (((p & 0x80) != 0) ? 0x1B : 0);
      q ^= q << 1;
      q ^= q << 2;
      q ^= q << 4;
      q &= 0xFF;
      if ((q & 0x80) != 0) q ^= 0x09;
      int x = q ^ rotl8(q, 1) ^ rotl8(q, 2) ^ rotl8(q, 3) ^ rotl8(q, 4) ^ 0x63;
      SBOX[p] = (byte) x;
    } while (p != 1);
    SBOX[0] = 0x63;
    for (int i = 0; i < 256; i++) INV_SBOX[SBOX[i] & 0xFF] = (byte) i;
  }

  private static int rotl8(int x, int s) {
    return ((x << s) | (x >>> (8 - s))) & 0xFF;
  }

  private static int xtime(int b) {
    b <<= 1;
    return ((b & 0x100) != 0 ? b ^ 0x11B : b) & 0xFF;
  }

  private static int mul(int a, int b) {
    int r = 0;
    while (b != 0) {
      if ((b & 1) != 0) r ^= a;
      a = xtime(a);
      b >>>= 1;
    }
    return r;
  }

  private static int subWord(int w) {
    return (SBOX[w >>> 24] & 0xFF) << 24 | (SBOX[(w >>> 16) & 0xFF] & 0xFF) << 16 | (SBOX[(w >>> 8) & 0xFF] & 0xFF) << 8
        | (SBOX[w & 0xFF] & 0xFF);
  }

  /** Expands a key for 16-byte blocks; returns the number of rounds. */
  static int expandKey(byte[] key, int offset, int length, int[] encKeys, int[] decKeys) {
    byte[] k = new byte[length];
    System.arraycopy(key, offset, k, 0, length);
    return expandKey(k, 16, encKeys, decKeys);
  }

  /** Expands a 16-, 24- or 32-byte key for the given block size in bytes; returns the rounds. */
  static int expandKey(byte[] key, int blockBytes, int[] encKeys, int[] decKeys) {
    int nk = key.length / 4, nb = blockBytes / 4;
    int rounds = Math.max(nk, nb) + 6;
    int total = nb * (rounds + 1);
    int rcon = 1;
    for (int i = 0; i < total; i++) {
      int w;
      if (i < nk) {
        w = (key[4 * i] & 0xFF) << 24 | (key[4 * i + 1] & 0xFF) << 16 | (key[4 * i + 2] & 0xFF) << 8 | (key[4 * i + 3] & 0xFF);
      } else {
        w = encKeys[i - 1];
        if (i % nk == 0) {
          w = subWord((w << 8) | (w >>> 24)) ^ (rcon << 24);
          rcon = xtime(rcon);
        } else if (nk > 6 && i % nk == 4) {
          w = subWord(w);
        }
        w ^= encKeys[i - nk];
      }
      encKeys[i] = w;
    }
    System.arraycopy(encKeys, 0, decKeys, 0, total);
    return rounds;
  }

  private static void addRoundKey(byte[] s, int[] rk, int round, int nb) {
    for (int c = 0; c < nb; c++) {
      int w = rk[round * nb + c];
      s[4 * c] ^= (byte) (w >>> 24);
      s[4 * c + 1] ^= (byte) (w >>> 16);
      s[4 * c + 2] ^= (byte) (w >>> 8);
      s[4 * c + 3] ^= (byte) w;
    }
  }

  // Row r moves left by its offset: 1, 2, 3 for 4 and 6 columns; 1, 3, 4 for 8 columns.
  private static void shiftRows(byte[] s, int nb, boolean inverse) {
    byte[] t = new byte[4 * nb];
    for (int r = 0; r < 4; r++) {
      int shift = (nb == 8 && r > 1) ? r + 1 : r;
      for (int c = 0; c < nb; c++) {
        int from = inverse ? (c - shift + nb) % nb : (c + shift) % nb;
        t[4 * c + r] = s[4 * from + r];
      }
    }
    System.arraycopy(t, 0, s, 0, 4 * nb);
  }

  private static void mixColumns(byte[] s, int nb, boolean inverse) {
    int m0 = inverse ? 14 : 2, m1 = inverse ? 11 : 3, m2 = inverse ? 13 : 1, m3 = inverse ? 9 : 1;
    for (int c = 0; c < nb; c++) {
      int a0 = s[4 * c] & 0xFF, a1 = s[4 * c + 1] & 0xFF, a2 = s[4 * c + 2] & 0xFF, a3 = s[4 * c + 3] & 0xFF;
      s[4 * c] = (byte) (mul(a0, m0) ^ mul(a1, m1) ^ mul(a2, m2) ^ mul(a3, m3));
      s[4 * c + 1] = (byte) (mul(a0, m3) ^ mul(a1, m0) ^ mul(a2, m1) ^ mul(a3, m2));
      s[4 * c + 2] = (byte) (mul(a0, m2) ^ mul(a1, m3) ^ mul(a2, m0) ^ mul(a3, m1));
      s[4 * c + 3] = (byte) (mul(a0, m1) ^ mul(a1, m2) ^ mul(a2, m3) ^ mul(a3, m0));
    }
  }

  private static void subBytes(byte[] s, int n, byte[] box) {
    for (int i = 0; i < n; i++) s[i] = box[s[i] & 0xFF];
  }

  static void encryptBlock(byte[] block, int[] roundKeys, int rounds) {
    encryptBlock(block, roundKeys, rounds, 16);
  }

  static void decryptBlock(byte[] block, int[] roundKeys, int rounds) {
    decryptBlock(block, roundKeys, rounds, 16);
  }

  /** Encrypts the first blockBytes bytes of block in place. */
  static void encryptBlock(byte[] block, int[] roundKeys, int rounds, int blockBytes) {
    int nb = blockBytes / 4;
    addRoundKey(block, roundKeys, 0, nb);
    for (int round = 1; round <= rounds; round++) {
      subBytes(block, blockBytes, SBOX);
      shiftRows(block, nb, false);
      if (round != rounds) mixColumns(block, nb, false);
      addRoundKey(block, roundKeys, round, nb);
    }
  }

  static void decryptBlock(byte[] block, int[] roundKeys, int rounds, int blockBytes) {
    int nb = blockBytes / 4;
    addRoundKey(block, roundKeys, rounds, nb);
    for (int round = rounds - 1; round >= 0; round--) {
      shiftRows(block, nb, true);
      subBytes(block, blockBytes, INV_SBOX);
      addRoundKey(block, roundKeys, round, nb);
      if (round != 0) mixColumns(block, nb, true);
    }
  }
}
