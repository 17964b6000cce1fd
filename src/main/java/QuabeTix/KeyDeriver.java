package QuabeTix;

/**
 * KeyDeriver is the class responsible for deriving keys/initialization vectors as
 * necessary for encryption.
 */
public class KeyDeriver {
  private static byte[] EMPTY_BYTES = new byte[0];

  /** The algorithm used for key derivation. */
  private String algorithm = "MD5";
  /** The password string used for key derivation. */
  private String password = "";
  /** The salt used during derivation. */
  private byte[] salt = new byte[0];

  /**
   * Default constructor
   */
  public KeyDeriver() {
  }

  /**
   * Set the hashing algorithm to be used for deriving the key
   *
   * @param algorithm the hashing algorithm
   */
  public void setAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  /**
   * Set the password to be used for deriving the key
   *
   * @param password the password
   */
  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * Set the salt to be used during derivation
   *
   * @param salt the salt
   */
  public void setSalt(byte[] salt) {
    this.salt = salt;
  }

  /**
   * Derive the keys and ivs using the specified parameters
   *
   * @param iterCount the iteration count
   * @param keyBuffer the buffer to store the derived key
   * @param ivBuffer the buffer to store the derived iv
   * @param invert if set to true, invert the order in which bytes are prepended/appended to the input
   * @throws ProtocolException thrown if an error occurs
   */
  public void deriveInto(int iterCount, byte[] keyBuffer, byte[] ivBuffer, boolean invert) throws ProtocolException {
    int keyLen;
    int ivLen;
    int valLen;

    keyLen = ((keyBuffer != null) ? keyBuffer.length : 0);
    ivLen = ((ivBuffer != null) ? ivBuffer.length : 0);
    valLen = keyLen + ivLen;

    byte[] output = deriveKey(
        iterCount,
        algorithm,
        password,
        salt,
        valLen,
        invert);

    int toCopy;
    int start;
    int ptr;

    ptr = 0;
    start = 0;

    if (keyBuffer != null) {
      toCopy = keyBuffer.length;
      System.arraycopy(output, start, keyBuffer, 0, toCopy);
      ptr += toCopy;
      start += toCopy;
    }

    if (ivBuffer != null) {
      toCopy = ivBuffer.length;
      System.arraycopy(output, start, ivBuffer, 0, toCopy);
      ptr += toCopy;
      start += toCopy;
    }
  }

  /**
   * Derive the specified number of bytes using the specified parameters;
   *
   * @param iterCount the iteration count
   * @param algorithm the hashing algorithm
   * @param password the password
   * @param salt the salt to use during hashing
   * @param numBytes the number of bytes to derive
   * @return the derived bytes
   * @throws ProtocolException thrown if an error occurs
   */
  public static byte[] deriveKey(
      int iterCount,
      String algorithm,
      String password,
      byte[] salt,
      int numBytes,
      boolean inv) throws ProtocolException {
    // Any algorithm name containing "hmac", in any case, is routed to a separate derivation and
    // ignores inv.
    if (algorithm.toLowerCase().indexOf("hmac") >= 0) {
      return CryptoFactory.pbkdf2(
          iterCount,
          algorithm,
          StringUtil.toBytes(password),
          salt,
          numBytes);
    }

    int chunkIdx = 0;

    DigestBase d = CryptoFactory.createHash(algorithm);

    byte[] prev = EMPTY_BYTES;
    byte[] passBytes = EMPTY_BYTES;

    if (password != null && password.length() > 0) {
      passBytes = StringUtil.toBytes(password);
    }

    if (salt == null) {
      salt = EMPTY_BYTES;
    }

    byte[] output = new byte[numBytes];

    // Each round hashes the previous digest, the password and the salt, then rehashes the result
    // iterCount-1 more times. The first round's previous digest is empty.
    while (chunkIdx < numBytes) {
      d.reset();

      // inv only swaps whether the previous digest goes before or after the password.
      if (!inv) {
        d.transformInto(prev, 0, prev.length, prev, 0);
      }

      d.transformInto(passBytes, 0, passBytes.length, passBytes, 0);

      if (inv) {
        d.transformInto(prev, 0, prev.length, prev, 0);
      }

      d.transform(salt, 0, salt.length);

      prev = CryptoFactory.getDigest(d);

      for (int i = 1; i < iterCount; i++) {
        d.reset();
        prev = d.digest(prev);
      }

      int j = 0;
      // The last digest is truncated to fill exactly numBytes. A numBytes of 0 returns an empty
      // array without hashing.
      while ((chunkIdx < numBytes) && (j < prev.length)) {
        output[chunkIdx++] = prev[j++];
      }
    }

    return output;
  }
}
