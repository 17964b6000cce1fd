/*
 * Expands a seed into any number of bytes by hashing the seed with a 4-byte counter, one digest
 * per block, and concatenating the results. The hash algorithm is SHA1 unless setHashAlgorithm
 * changes it.
 */
package QuabeTix;

public class DigestKeyDeriver extends BaseAlgorithm {

  private String hashAlgorithm;

  public DigestKeyDeriver() {
    super();
    hashAlgorithm = "SHA1";
  }

  public void setHashAlgorithm(final String aAlgorithm) throws Exception {
    if (aAlgorithm == null) {
      throw new NullParameterException("value");
    }
    hashAlgorithm = aAlgorithm;
  }

  public byte[] deriveBytes(final byte[] rgbSeed, final int cbReturn) throws ProtocolException {
    if (rgbSeed == null) {
      throw new NullParameterException("rgbSeed");
    }
    if (cbReturn < 0) {
      throw new IndexOutOfBoundsException("Argument cannot be neagtive (cbReturn).");
    }
    byte[] res = new byte[cbReturn];
    int i = 0;
    DigestBase d = CryptoFactory.createHash(hashAlgorithm);
    byte[] counter = new byte[4];
    // The digest length is reported in bits, so dividing by 8 gives bytes per block.
    int dLen = CryptoFactory.getDigestLength(d) / 8;
    int cb = 0;
    while (cb < cbReturn) {
      // Each block is the digest of the seed followed by a big-endian counter.
      counter[0] = (byte) (i >> 24);
      counter[1] = (byte) (i >> 16);
      counter[2] = (byte) (i >> 8);
      counter[3] = (byte) i;

      byte[] transformed = new byte[rgbSeed.length];
      d.transformInto(rgbSeed, 0, rgbSeed.length, transformed, 0);
      d.transform(counter, 0, 4);
      byte[] d2 = CryptoFactory.getDigest(d);

      // With SHA1 (20 bytes) and cbReturn 50, blocks 0 and 1 fill 40 bytes and block 2 supplies
      // only the last 10. A cbReturn of 0 returns an empty array.
      if (dLen <= cbReturn - cb) {
        System.arraycopy(d2, 0, res, cb, dLen);
      } else {
        System.arraycopy(d2, 0, res, cb, cbReturn - cb);
      }
      cb = cb + dLen;
      d.reset();
      i++;
    }
    return res;
  }
}
