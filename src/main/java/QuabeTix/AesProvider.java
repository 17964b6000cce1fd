/*
 * Provides AES authenticated encryption through two inner CipherOutput objects. encrypt and
 * decrypt bundle the key, IV, associated data and this provider's tag length and IV size into an
 * AesEncryptor or an AesDecryptor. Each of those collects input in its own ByteBuilder and passes
 * all of it, with a CipherParams record, to CcmCipher.processCcm: true for the encryptor, false
 * for the decryptor. After a transform call, getBytes returns the params output array, which is a
 * fresh tag-length array for the encryptor and the caller's tag for the decryptor.
 */
package QuabeTix;

public class AesProvider extends AeadCipher
{
  public AesProvider() throws ProtocolException
  {
    this.encryptionKeySizes = new TagRange[] { new TagRange(128, 128, 0) };
    this.decryptionKeySizes = new TagRange[] { new TagRange(128, 256, 64) };
    this.validLengthRanges = new TagRange[] { new TagRange(8, 128, 8) };
    this.keySize = 256;
    this.blockSize = 128;
    this.ivSize = 128;
    // The tag length is kept in bits and the inner classes divide it by 8, so 128 gives a
    // params.tagLength of 16 bytes.
    setTagLength(128);
  }

  @Override
  public CipherOutput encrypt(byte[] key, byte[] iv, byte[] aad)
    throws ProtocolException
  {
    // getTagLength() and ivSize are read at call time, so a setTagLength made after construction
    // affects encryptors created later.
    CipherOutput encryptor = new AesEncryptor(key, iv, aad, getTagLength(), this.ivSize);
    return encryptor;
  }

  @Override
  public CipherOutput decrypt(byte[] key, byte[] iv, byte[] aad, byte[] tag)
    throws ProtocolException
  {
    // The tag passed in becomes params.output, which is the array processCcm receives in decrypt
    // mode.
    CipherOutput decryptor = new AesDecryptor(key, iv, aad, tag, getTagLength(), this.ivSize);
    return decryptor;
  }

  @Override
  public void generateKey()
    throws ProtocolException
  {
    // A random value of keySize/8 bytes, 32 for 256, is stored as the key.
    setKey(CryptoFactory.randomBytes(this.keySize / 8));
  }

  @Override
  public void generateIV() throws ProtocolException
  {
    // An 11-byte random value is stored as the IV.
    setIV(CryptoFactory.randomBytes(11));
  }

  /**
   * A mutable record handed to CcmCipher.processCcm. Both inner constructors replace the default
   * tagLength of 12 with the provider's bit length divided by 8.
   */
  class CipherParams
  {
    public byte[] key = null;
    public byte[] iv = null;
    public byte[] aad = null;
    public byte[] output = null;
    public int tagLength = 12;
  }

  class AesEncryptor extends BlockCipherMode3 implements CipherOutput
  {
    private ByteBuilder buffer = new ByteBuilder();
    private AesProvider.CipherParams params = new AesProvider.CipherParams();

    /**
     * Arguments are stored by position: the first as params.key, the second as params.iv (it also
     * goes to the base constructor), the third as params.aad, and cipher / 8 as params.tagLength.
     * mode goes only to the base.
     */
    AesEncryptor(byte[] osBuffer, byte[] tagLength, byte[] s, int cipher, int mode)
    {
      super(tagLength, 16, 16, 1, 1, mode);
      this.started = true;
      this.finished = true;
      this.streaming = true;

      this.params.iv = tagLength;
      this.params.key = osBuffer;
      this.params.aad = s;
      this.params.tagLength = (cipher / 8);
    }

    @Override
    public byte[] transform(byte[] a, int buff, int length) throws Exception
    {
      this.buffer.appendRange2(a, buff, length);

      // A new output array is allocated on each call, so getBytes reflects only the latest
      // transform.
      this.params.output = new byte[this.params.tagLength];

      // The whole buffer is processed from offset 0, so bytes from earlier transform calls are
      // passed in again along with the new ones.
      CcmCipher.processCcm(this.params, this.buffer.buffer(), 0, this.buffer.length(), true);

      return this.buffer.toArray();
    }

    @Override
    public byte[] getBytes()
    {
      return this.params.output;
    }

    /**
     * Left empty, so no per-block work happens here; all processing happens in transform.
     */
    @Override
    protected void processBlock()
      throws Exception
    {
    }

    @Override
    protected void processCtrBlocks(byte[] buffer, int length, int cipher, byte[] mode, int s)
      throws Exception
    {
      // Block data routed here by the base mode lands in the same buffer that transform processes,
      // instead of being enciphered block by block.
      this.buffer.appendRange2(buffer, length, cipher);
    }
  }

  class AesDecryptor extends BlockCipherMode2 implements CipherOutput
  {
    private ByteBuilder buffer = new ByteBuilder();
    private AesProvider.CipherParams params = new AesProvider.CipherParams();

    AesDecryptor(byte[] iv, byte[] length, byte[] s, byte[] cipher, int mode, int len)
    {
      super(length, 16, 16, 1, 1, len);
      this.started = true;
      this.finished = true;
      this.streaming = true;

      this.params.iv = length;
      this.params.key = iv;
      this.params.aad = s;
      this.params.tagLength = (mode / 8);
      // The caller's tag array itself is stored, and it is what getBytes returns later.
      this.params.output = cipher;
    }

    @Override
    public byte[] transform(byte[] a, int buff, int length) throws Exception
    {
      this.buffer.appendRange2(a, buff, length);

      // All input received so far is processed, starting at offset 0 of the buffer.
      CcmCipher.processCcm(this.params, this.buffer.buffer(), 0, this.buffer.length(), false);

      return this.buffer.toArray();
    }

    @Override
    public byte[] getBytes()
    {
      return this.params.output;
    }

    @Override
    protected void cryptBlock()
      throws Exception
    {
    }

    @Override
    protected void processCtrBlocks(byte[] buffer, int length, int cipher, byte[] mode, int s)
      throws Exception
    {
      this.buffer.appendRange2(buffer, length, cipher);
    }
  }
}
