/*
 * Derives key, IV or MAC bytes from a password and salt. It hashes a 64-byte ID block with the
 * salt and password, iterates the hash, and feeds each result back into the salt and password
 * buffer before the next output block. The three public generators differ only in the byte that
 * fills the ID block. Setters store the digest name, password and salt for the next generation;
 * the defaults are MD5, an empty password and an empty salt.
 */
package QuabeTix;

public class Pkcs12KeyGenerator
{
  private String digestName;
  private String password;
  private byte[] salt;

  public Pkcs12KeyGenerator()
  {
    super();
    digestName = "MD5";
    password = "";
    salt = new byte[0];
  }

  public void setDigestName(String value)
  {
    digestName = value;
  }

  public void setPassword(String value)
  {
    password = value;
  }

  public void setSalt(byte[] arg)
  {
    salt = arg;
  }


  public byte[] generateKey(int iterations, int outputBytes) throws Exception
  {
    byte[] id = new byte[64];
    for (int i = 0; i < 64; i++)
      id[i] = 1; // 1=key, 2=iv, 3=mac
    return deriveBytes(iterations, id, outputBytes);
  }

  public byte[] generateIv(int iterations, int outputBytes) throws Exception
  {
    byte[] id = new byte[64];
    for (int i = 0; i < 64; i++)
      id[i] = 2; // 1=key, 2=iv, 3=mac
    return deriveBytes(iterations, id, outputBytes);
  }

  public byte[] generateMac(int iterations, int outputBytes) throws Exception
  {
    byte[] id = new byte[64];
    for (int i = 0; i < 64; i++)
      id[i] = 3; // 1=key, 2=iv, 3=mac
    return deriveBytes(iterations, id, outputBytes);
  }

  /**
   * The output length is in bytes. The block size is fixed at 64
   * bytes, whatever the digest.
   */
  private byte[] deriveBytes(int iterations, byte[] idBytes, int outputBytes) throws Exception
  {
    DigestBase digest = CryptoFactory.createHash(digestName);
    int hash_block_size = 64;
    // The digest length is divided by 8, so it is taken as bits; 160 bits gives hash_size 20.
    int hash_size = digest.getDigestLength() / 8;
    byte[] saltbuf;
    if (salt != null && salt.length != 0)
    {
      // An 8-byte salt rounds up to 64 bytes, repeated eight times; an empty or null salt
      // contributes nothing.
      int newlength = (int) Math.ceil(salt.length / 64.0) * 64;
      saltbuf = new byte[newlength];
      for (int i = 0; i < newlength; i++)
        saltbuf[i] = salt[i % salt.length];
    }
    else
      saltbuf = ProviderSettings.EMPTY_BYTES;
    byte[] pwbuf = encodePassword();
    if (pwbuf != null && pwbuf.length != 0)
    {
      int newlength = (int) Math.ceil(pwbuf.length / 64.0) * 64;
      byte[] buf = new byte[newlength];
      for (int i = 0; i < newlength; i++)
        buf[i] = pwbuf[i % pwbuf.length];
      pwbuf = buf;
    }
    else
      pwbuf = ProviderSettings.EMPTY_BYTES;

    ByteBuilder slat = new ByteBuilder();
    slat.append(saltbuf);
    slat.append(pwbuf);
    byte[] salt_pass = slat.toArray();

    // With hash_size 20 and outputBytes 24, two blocks are hashed, key reaches 40 bytes and the
    // last 16 are cut off.
    int num_blocks = (int) Math.ceil((double) outputBytes / hash_size);

    ByteBuilder b = new ByteBuilder();

    byte[] key = ProviderSettings.EMPTY_BYTES;
    for (int i1 = 0; i1 < num_blocks; i1++)
    {
      digest.reset();
      digest.transformInto(idBytes, 0, idBytes.length, idBytes, 0);
      digest.transform(salt_pass, 0, salt_pass.length);
      byte[] hash = CryptoFactory.getDigest(digest);

      // Iteration counts of 1 or less leave the single first hash.
      for (int j = 1; j < iterations; j++)
      {
        digest.reset();
        hash = digest.digest(hash);
      }

      byte[] digLarge = new byte[hash_block_size];
      // A 20-byte hash fills 64 bytes by repetition, ending with its first 4 bytes.
      for (int j = 0; j < hash_block_size; j++)
        digLarge[j] = hash[j % hash.length];

      // Adds the expanded hash plus one to each 64-byte block of the salt and password buffer.
      for (int j = 0; j < salt_pass.length / hash_block_size; j++)
      {
        // The carry starts at 1 for the plus one and moves from the last byte toward the first. A
        // carry out of byte 0 is dropped, so each block adds modulo 2^512.
        int c = 1;
        for (int k = hash_block_size - 1; k >= 0; k--)
        {
          int t =
                  (salt_pass[j * hash_block_size + k] & 0xFF) +
                          (digLarge[k] & 0xFF) +
                          c;
          salt_pass[j * hash_block_size + k] = (byte) t;
          c = t >> 8;
        }
      }

      byte[] new_key_part = StringUtil.copyBytes(key);
      key = new byte[new_key_part.length + hash.length];
      System.arraycopy(new_key_part, 0, key, 0, new_key_part.length);
      System.arraycopy(hash, 0, key, new_key_part.length, hash.length);
    }

    b.append(key);
    return b.slice(0, outputBytes);
  }

  // Password as UTF-16BE followed by a two-byte zero terminator.
  private byte[] encodePassword() throws Exception
  {
    if (password.length() == 0)
      return ProviderSettings.EMPTY_BYTES;

    // For "ab" the buffer is 6 bytes: four from UTF-16BE and two zero bytes left by the array
    // size.
    byte[] bytes = new byte[(password.length() + 1) * 2];
    byte[] buf = password.getBytes("UTF-16BE");
    System.arraycopy(buf, 0, bytes, 0, buf.length);

    return bytes;
  }

}
