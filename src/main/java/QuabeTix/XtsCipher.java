package QuabeTix;

/**
 * XTS-AES (IEEE 1619) over one data unit numbered 0: the key's first half encrypts the data, the
 * second half the tweak; a final partial block uses ciphertext stealing.
 */
class XtsCipher implements CipherTransform {
  private final int[] dataKeys = new int[64];
  private final int[] dataKeysCopy = new int[64];
  private final int dataRounds;
  private final byte[] tweak = new byte[16];
  private final boolean decrypt;
  private boolean finished = false;

  XtsCipher(byte[] key, boolean decrypt) {
    int half = key.length / 2;
    this.dataRounds = BlockCipherCore.expandKey(key, 0, half, dataKeys, dataKeysCopy);
    int[] tweakKeys = new int[64];
    int tweakRounds = BlockCipherCore.expandKey(key, half, half, tweakKeys, new int[64]);
    BlockCipherCore.encryptBlock(tweak, tweakKeys, tweakRounds);
    this.decrypt = decrypt;
  }

  // Multiplies the tweak by x in GF(2^128), little-endian byte order.
  private static void nextTweak(byte[] t) {
    int carry = 0;
    for (int i = 0; i < 16; i++) {
      int b = t[i] & 0xFF;
      t[i] = (byte) ((b << 1) | carry);
      carry = b >>> 7;
    }
    if (carry != 0) t[0] ^= (byte) 0x87;
  }

  private void cryptBlock(byte[] in, int inOff, byte[] out, int outOff, byte[] t) {
    byte[] b = new byte[16];
    for (int i = 0; i < 16; i++) b[i] = (byte) (in[inOff + i] ^ t[i]);
    if (decrypt) BlockCipherCore.decryptBlock(b, dataKeys, dataRounds);
    else BlockCipherCore.encryptBlock(b, dataKeys, dataRounds);
    for (int i = 0; i < 16; i++) out[outOff + i] = (byte) (b[i] ^ t[i]);
  }

  @Override
  public int transformInto(byte[] in, int inOffs, int inLen, byte[] out, int outOffs) throws Exception {
    if (inLen % 16 != 0) throw new ProtocolException("Length is not a multiple of the block size.");
    for (int i = 0; i < inLen; i += 16) {
      cryptBlock(in, inOffs + i, out, outOffs + i, tweak);
      nextTweak(tweak);
    }
    return inLen;
  }

  @Override
  public byte[] transform(byte[] in, int inOffs, int inLen) throws Exception {
    finished = true;
    byte[] out = new byte[inLen];
    int tail = inLen % 16;
    int full = inLen - tail;
    if (tail != 0 && full == 0) throw new ProtocolException("XTS needs at least one full block.");
    int plain = tail == 0 ? full : full - 16;
    transformInto(in, inOffs, plain, out, 0);
    if (tail != 0) {
      byte[] t1 = tweak.clone();
      byte[] t2 = tweak.clone();
      nextTweak(t2);
      // Decryption takes the last full block with the later tweak, encryption with the earlier.
      byte[] first = decrypt ? t2 : t1, second = decrypt ? t1 : t2;
      byte[] cc = new byte[16];
      cryptBlock(in, inOffs + plain, cc, 0, first);
      byte[] pp = new byte[16];
      System.arraycopy(in, inOffs + full, pp, 0, tail);
      System.arraycopy(cc, tail, pp, tail, 16 - tail);
      System.arraycopy(cc, 0, out, full, tail);
      cryptBlock(pp, 0, out, plain, second);
    }
    return out;
  }

  @Override
  public boolean isFinished() {
    return finished;
  }
}
