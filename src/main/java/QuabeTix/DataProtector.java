/*
 * Random output generator: every consume or protect call overwrites the given array, and each call
 * advances a 55-byte state held in macKey so that later calls yield new bytes. deriveKey builds
 * the state from a SecureRandom seed on the first non-empty request. encryptRecord fills the
 * output from hashes of the state, then adds a hash of the state, encKey and the request counter
 * back into it. Every step resets and reuses the single digest object, so all requests share it.
 */
package QuabeTix;

import java.security.SecureRandom;

/*
 * Fills byte arrays with pseudo-random output from a SHA-256 based generator.
 *
 * The generator seeds itself from SecureRandom on first use and reseeds after 2^48 requests,
 * or before the next request when forceRekey is set.
 */
class DataProtector extends ByteSink2 {

  private static final byte[] ZERO = {(byte) 0};
  private static final byte[] ONE  = {(byte) 1};

  private SecureRandom random = null;
  private DigestBase   digest = CryptoFactory.createHash("sha256");
  /**
   * keyBits sets the state length: 440 bits gives a 55-byte macKey and encKey.
   */
  private int          keyBits    = 440;
  private int          seedLength = 32;

  // When set, every request reseeds before it generates output:
  boolean forceRekey = false;

  private long   sequence = 0;             // request counter since the last (re)seed
  private byte[] macKey;                   // generator state
  private byte[] encKey;                   // constant added to the state after each request
  /**
   * salt and info are never assigned here, so the first seeding hashes only the random seed.
   */
  private byte[] salt  = null; // extra input for the initial seeding
  private byte[] info  = null; // extra input for the initial seeding

  public DataProtector() throws ProtocolException {}

  @Override
  public void consume(byte[] inData) { protect(inData); }

  // Overwrite the array with random bytes:
  public void protect(byte[] inData) { protectWith(inData, null); }

  // Overwrite the array with random bytes, mixing the optional context into the state first:
  public void protectWith(byte[] inData, byte[] context) {
    // An empty array returns before any seeding, so it neither draws randomness nor advances the
    // state. Any failure is rethrown as a ProtocolException carrying only the message.
    if (inData.length != 0) {
      try {

        // Seed on first use:
        if (random == null) initialize();

        encryptRecord(inData, context);
      } catch (Exception e) { throw new ProtocolException(e.getMessage()); }
    }
  }

  private void initialize() throws ProtocolException {
    random = new SecureRandom();
    setKeys(newSeed(), salt, info, null);
  }

  // Reseed from fresh randomness, the current state and the optional context:
  private void reseed(byte[] context) throws ProtocolException {

    byte[] randomSeed = newSeed();

    // setKeys also resets sequence to 1, so the 2^48 count restarts after each reseed.
    setKeys(ONE, macKey, randomSeed, context);
  }

  // Generate random bytes into the array and advance the state:
  private void encryptRecord(final byte[] plainText, byte[] context) throws ProtocolException {
    // 524288 bits is 65536 bytes, the most one request may fill.
    if (plainText.length * 8 > 524288) throw new ProtocolException("Invalid data length");

    // Reseed after 2^48 requests, or when forced:
    if (sequence > 0x1000000000000L || forceRekey) reseed(context);

    byte[] enc_prefix = new byte[1];

    // Mix the context into the state:
    if (context != null) {
      // The state gains hash(2 || state || context) by big-endian addition. A 32-byte hash lands
      // on the low end of the 55-byte state, and only carries reach the higher bytes.
      enc_prefix[0] = Byte.parseByte("2");
      digest.reset();
      digest.transformInto(enc_prefix, 0, 1, null, 0);
      digest.transformInto(macKey, 0, macKey.length, null, 0);
      digest.transform(context, 0, context.length);
      CryptoFactory.getDigest(digest);
      addWithCarry(macKey, CryptoFactory.getDigest(digest));
    }
    // Output is produced before the update below, so it comes from the state left by the previous
    // request plus any context mixed in just above.
    fillKeystream(plainText);
    enc_prefix[0] = Byte.parseByte("3");
    digest.reset();
    digest.transformInto(enc_prefix, 0, 1, null, 0);
    digest.transform(macKey, 0, macKey.length);
    // Only the low 32 bits of sequence are used, in big-endian order.
    byte[] seqBytes = new byte[4];
    seqBytes[0] = (byte)(sequence >> 24);
    seqBytes[1] = (byte)(sequence >> 16);
    seqBytes[2] = (byte)(sequence >> 8);
    seqBytes[3] = (byte)(sequence >> 0);
    // hash(3 || state), encKey and the counter are added one after another. Each addition wraps
    // modulo 2^440.
    addWithCarry(macKey, CryptoFactory.getDigest(digest));
    addWithCarry(macKey, encKey);
    addWithCarry(macKey, seqBytes);

    sequence += 1;
  }

  private void setKeys(byte[] keyOrder, byte[] contextSeed, byte[] randomSeed, byte[] context)
    throws ProtocolException {
    macKey = deriveKey(keyOrder, contextSeed, randomSeed, context);

    // encKey is derived from ZERO and the new macKey alone, so it is fixed until the next reseed.
    encKey = deriveKey(ZERO, macKey, null, null);

    sequence = 1;
  }

  private byte[] newSeed() {
    byte[] bytes = new byte[seedLength];
    random.nextBytes(bytes);
    return bytes;
  }

  // Output: hashes of a copy of the state, incremented by one after each block
  private void fillKeystream(byte[] bytes) throws ProtocolException {
    int byteCount = bytes.length;
    int hashLen = CryptoFactory.getDigestLength(digest) / 8;
    // count is the number of blocks, rounded up: 40 bytes with a 32-byte hash gives 2 blocks,
    // filling 32 and then 8 bytes.
    int count   = (byteCount + hashLen - 1) / hashLen;

    // The counter works on a copy, so the per-block increments never change macKey.
    byte[] seq = new byte[macKey.length];
    System.arraycopy(macKey, 0, seq, 0, macKey.length);
    int block  = 0;
    digest.reset();
    for (int j = 0; j <= count; ++j) {
      int hashBytes = (block + hashLen > byteCount) ? byteCount - block : hashLen;
      byte[] rand = digest.digest(seq);

      System.arraycopy(rand, 0, bytes, block, hashBytes);
      block += hashBytes;
      addWithCarry(seq, ONE);
    }
  }

  // Derivation: hashes counter, output bit count and the inputs into keyBits bits
  private byte[] deriveKey(byte[] keyOrder, byte[] contextSeed, byte[] randomSeed, byte[] context)
    throws ProtocolException {
    int hashBytes = CryptoFactory.getDigestLength(digest) / 8;
    // n blocks cover keyBits/8 bytes: with a 32-byte hash, 55 bytes need n = 2, and the second
    // block contributes 23 bytes.
    int n = (keyBits / 8 + hashBytes - 1) / hashBytes;
    byte[] mac = new byte[5];
    byte[] derivedKey = new byte[keyBits / 8];
    int offset = 0;
    for (byte counter = 1; counter <= n; counter++) {
      // Each block hashes the counter, then keyBits as four big-endian bytes, then each non-null
      // input in parameter order.
      mac[0] = counter;
      mac[1] = (byte)(keyBits >> 24);
      mac[2] = (byte)(keyBits >> 16);
      mac[3] = (byte)(keyBits >> 8);
      mac[4] = (byte)(keyBits);

      digest.reset();
      digest.transformInto(mac, 0, 5, null, 0);
      if (keyOrder != null) digest.transformInto(keyOrder, 0, keyOrder.length, null, 0);
      if (contextSeed != null) digest.transformInto(contextSeed, 0, contextSeed.length, null, 0);
      if (randomSeed != null) digest.transformInto(randomSeed, 0, randomSeed.length, null, 0);
      if (context != null) digest.transformInto(context, 0, context.length, null, 0);

      int amount = (offset + hashBytes > derivedKey.length) ? derivedKey.length - offset : hashBytes;

      digest.transform(ProviderSettings.EMPTY_BYTES, 0, 0);
      System.arraycopy(CryptoFactory.getDigest(digest), 0, derivedKey, offset, amount);

      offset += amount;
    }

    return derivedKey;
  }

  // Big-endian addition of addend2 into addend1, modulo 2^(8 * addend1.length)
  private void addWithCarry(byte[] addend1, byte[] addend2) {
    int temp;
    int carry = 0;
    int addend2Size = addend2.length;
    int addend1Size = addend1.length;
    // Adds from the last byte backwards and carries on through addend1 beyond addend2's length. A
    // carry out of the first byte is dropped, so {0x00, 0xFF} plus {0x01} gives {0x01, 0x00}.
    // addend2 must not be longer than addend1, or the index goes negative.
    for (int i = 1; i <= addend2Size; i++) {
      temp = (addend1[addend1Size - i] & 0xFF) + (addend2[addend2Size - i] & 0xFF) + carry;
      carry = temp > 0x000000FF ? 1 : 0;
      addend1[addend1Size - i] = (byte)temp;
    }

    for (int i = addend2Size + 1; i <= addend1Size; i++) {
      temp = (addend1[addend1Size - i] & 0xFF) + carry;
      carry = temp > 0x000000FF ? 1 : 0;
      addend1[addend1Size - i] = (byte)temp;
    }
  }
}
