package QuabeTix;

/**
 * Despite the name, this pairs ChaCha20 with a Poly1305 MAC. The MAC input is AAD, pad, data, pad,
 * then the two lengths.
 */
public class GcmEncryptor {

  private ChaCha20     cipher;
  private Poly1305     mac;
  private int          phase;
  private long         dataLength;
  private boolean      encrypting;
  private byte[] tag;
  private int    tagBits;
  private byte[] aad;
  private byte[] key;
  private byte[] iv;
  private long   counter;

  private boolean padding;

  /**
   * Creates the cipher and the MAC and resets all state.
   */
  public GcmEncryptor() {
    cipher = new ChaCha20();
    mac = new Poly1305();
    reset();
  }

  /**
   * Resets the cipher, the MAC and all parameters.
   *
   * @return Always 0.
   */
  public int reset() {
    cipher.reset();
    mac.reset();
    phase = 0;
    dataLength = 0;
    encrypting = true;

    tag = new byte[16];
    tagBits = 128;
    aad = null;

    key = null;
    iv = null;
    counter = 0;

    padding = false;
    return 0;
  }

  /**
   * Returns the tag buffer; after an encryption it holds the computed tag.
   *
   * @return The tag bytes.
   */
  public byte[] getTag() {
    return tag;
  }

  /**
   * Configures whether the zero pad blocks and the length block are left out of the MAC input.
   *
   * @param padding When true, no pad blocks and no length block are added.
   */
  public void setPadding(boolean padding) {
    this.padding = padding;
  }

  /**
   * Sets all parameters for an operation. Call this method before encrypt or decrypt.
   *
   * @param iv         Initialization vector.
   * @param key        Symmetric key.
   * @param aad        Additional Authenticated Data. This is not encrypted, but is authenticated.
   * @param tag        Output buffer for the tag when encrypting, expected tag when decrypting.
   * @param tagBits    The number of bits to use for the tag.
   * @param counter    The initial counter value.
   * @param encrypting True if encrypting data. False if decrypting data.
   */
  public void configure(byte[] iv, byte[] key, byte[] aad, byte[] tag, int tagBits, long counter,
                        boolean encrypting) {
    this.iv = iv;
    this.key = key;
    this.aad = aad;
    this.tag = tag;
    this.tagBits = tagBits;
    this.counter = counter;
    this.encrypting = encrypting;
    phase = 0;

    // clear is called here, not reset, so the cipher state is left alone until processData sets it
    // up again.
    mac.clear();
  }

  /**
   * Sets key, AAD and tag parameters and resets the cipher and the MAC.
   *
   * @param key     Symmetric key.
   * @param aad     Additional Authenticated Data. This is not encrypted, but is
   *                authenticated.
   * @param tag     Tag or output buffer specifying the tag.
   * @param tagBits The number of bits to use for the tag.
   */
  public void setParams(byte[] key, byte[] aad, byte[] tag, int tagBits) {
    this.key = key;
    this.aad = aad;
    this.tag = tag;
    this.tagBits = tagBits;
    cipher.reset();
    mac.reset();
    dataLength = 0;
    phase = 0;
  }

  /**
   * Encrypts the data in place and adds it to the MAC.
   *
   * @param data Data to encrypt.
   * @return The encrypted data, without tag.
   * @throws Exception on error.
   */
  public byte[] encrypt(byte[] data) throws Exception {
    byte[] output = processData(data, true);
    encrypting = true;
    return output;
  }

  /**
   * Adds the data to the MAC and decrypts it in place.
   *
   * @param data CipherText, without tag.
   * @return Decrypted data.
   * @throws Exception on error.
   */
  public byte[] decrypt(byte[] data) throws Exception {
    byte[] output = processData(data, false);
    encrypting = false;
    return output;
  }

  // Processes a range of the data and finishes the operation: writes the tag when
  // encrypting, checks it when decrypting.
  public byte[] encryptRange(byte[] data, int offset, int length) throws Exception {
    return processRange(data, offset, length, tag, encrypting);
  }

  /**
   * Sets up the cipher and derives the MAC key from the first key stream block.
   *
   * @param iv      Initialization vector.
   * @param key     The symmetric key.
   * @param counter The initial counter value.
   */
  private void initCipher(byte[] iv, byte[] key, long counter) throws Exception {
    // Only a 64-byte keystream block is produced. Its bytes are passed on to setKey as they stand.
    byte[] poly1305Key = new byte[64];
    cipher.setup(iv, key, counter);

    // Encrypt block of zeros
    cipher.encryptBytes(poly1305Key);
    // Set mac key
    mac.setKey(poly1305Key);

    dataLength = 0;
    phase = 0;
  }

  /**
   * Adds the AAD to the MAC.
   *
   * @param aad data.
   */
  private void processAad(byte[] aad) {
    // Pads the AAD up to a multiple of 16 with zeros, unless padding is set. Example: 20 bytes of
    // AAD gets 12 zero bytes. A null AAD throws here.
    int modcheck = (aad.length % 16);
    mac.update(aad, 0, aad.length);
    if (modcheck > 0 && !padding) {
      int lenb = 16 - modcheck;
      byte[] temp = new byte[lenb];
      mac.update(temp, 0, temp.length);
    }
    phase = 1;
  }

  /**
   * Encrypt or Decrypt the data passed. This may be called multiple times.
   * <p/>
   * This method is used for both encryption and decryption.
   *
   * @param data Data to encrypt/decrypt.
   * @return CipherText output or decrypted data.
   * @throws Exception on error.
   */
  private byte[] processData(byte[] data, boolean encrypting) throws Exception {
    // Init cipher/mac
    if (phase != 2) {
      initCipher(iv, key, counter);
      processAad(aad);
    }
    else if (phase == 2) {
      phase = 1;
    }
    if (phase != 1) {
      throw new ProtocolException("Invalid arguments.");
    }
    phase = 2;
    if (data == null) {
      data = new byte[0];
    }
    dataLength += data.length;
    // The MAC always covers the ciphertext. When encrypting, that means after the cipher runs;
    // when decrypting, before.
    if (encrypting) {
      cipher.encryptBytes(data);
      mac.update(data, 0, data.length);
    }
    else {
      mac.update(data, 0, data.length);
      cipher.encryptBytes(data);
    }
    return data;
  }

  private byte[] processRange(byte[] data, int start, int length, byte[] tag, boolean encrypting)
      throws Exception {
    if (start + length > data.length) {
      throw new Exception("Offset and length combination goes beyond bounds of array.");
    }
    byte[] encData = new byte[length];
    System.arraycopy(data, start, encData, 0, length);
    byte[] output = processData(encData, encrypting);
    if (phase != 2) {
      throw new ProtocolException("Invalid arguments");
    }
    // Apply length of total input data.
    if (!padding) {
      byte[] finish = new byte[8];
      // The data is padded to 16 bytes by its total length across all calls, not by this call's
      // length.
      int cpad = (int) (dataLength % 16);
      if (cpad > 0) {
        byte[] temp = new byte[16 - cpad];
        mac.update(temp, 0, temp.length);
      }

      writeLengths(finish, aad.length);
      mac.update(finish, 0, finish.length);

      writeLengths(finish, dataLength);
      mac.update(finish, 0, finish.length);
    }
    mac.finish();
    if (encrypting) {
      // Only tagBits/8 bytes of the 16-byte MAC output are copied into the tag.
      if (this.tag == null) {
        this.tag = new byte[tagBits / 8];
      }
      System.arraycopy(mac.getTag(), 0, this.tag, 0, tagBits / 8);
    }
    else {
      if (tag == null || tag.length == 0) {
        throw new ProtocolException("tag not exists.");
      }
      // The whole expected tag is compared with the MAC output, so a truncated tag has to match
      // that comparison as it is.
      if (!java.security.MessageDigest.isEqual(tag, mac.getTag())) {
        throw new ProtocolException(2001, "Failed to decrypt: invalid cipher/tag.");
      }
    }
    // Going back to phase 0 makes the next processData start a fresh key stream and MAC.
    phase = 0;
    return output;
  }

  // Writes the value as 8 little-endian bytes.
  private static void writeLengths(byte[] buffer, long x) {
    int hi = (int) (x >> 32);
    // Swapping in a new local buffer here means a short caller array gets no output.
    if (buffer == null || buffer.length < 8) {
      buffer = new byte[8];
    }
    for (int i = 0; i < 4; i++) {
      buffer[i] = (byte) (x >> (8 * i));
    }
    for (int i = 0; i < 4; i++) {
      buffer[4 + i] = (byte) (hi >> (8 * i));
    }
  }
}
