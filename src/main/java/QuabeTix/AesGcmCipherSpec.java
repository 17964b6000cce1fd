/*
 * Describes a GCM authenticated cipher: its key and tag-length ranges, random key and IV
 * generation, and factories for an encrypting and a decrypting CipherOutput. Each of those objects
 * expands the key once in its constructor into its own BufferState. Each transform then loads the
 * IV and AAD into that state, runs the data through GcmEngine and computes a tag. The encryptor
 * keeps its computed tag for getBytes, so getBytes gives the tag only after transform has run. The
 * decryptor compares its computed tag with the caller's tag and throws on any mismatch.
 */
package QuabeTix;

public class AesGcmCipherSpec extends AeadCipher
{
   public AesGcmCipherSpec() throws ProtocolException
   {
      this.encryptionKeySizes = new TagRange[] { new TagRange(128, 128, 0) };
      this.decryptionKeySizes = new TagRange[] { new TagRange(128, 256, 8) };
      this.validLengthRanges = new TagRange[] { new TagRange(96, 128, 8) };

      // generateKey takes its length from this value, so a new key is 256 / 8 = 32 random bytes.
      this.keySize = 256;
      this.blockSize = 128;
      this.ivSize = 128;

      // A tag length of 96 bits yields 96 / 8 = 12 tag bytes in both the encryptor and the
      // decryptor.
      this.setTagLength(96);
   }

   @Override
   public void generateKey() throws ProtocolException
   {
      setKey(CryptoFactory.randomBytes(keySize / 8));
   }

   @Override
   public void generateIV() throws ProtocolException
   {
      // The generated IV is always 12 bytes, whatever ivSize holds.
      setIV(CryptoFactory.randomBytes(12));
   }

   @Override
   public CipherOutput encrypt(byte[] key, byte[] iv, byte[] aad) throws ProtocolException
   {
      // Each call builds a fresh encryptor with its own expanded key, using the tag length current
      // at this moment.
      return new GcmEncryptor(key, iv, aad, getTagLength(), ivSize);
   }

   @Override
   public CipherOutput decrypt(byte[] key, byte[] iv, byte[] aad, byte[] tag) throws ProtocolException
   {
      // The tag passed here is the expected tag, and its byte count must equal getTagLength() / 8.
      return new GcmDecryptor(key, iv, aad, tag, getTagLength(), ivSize);
   }

   @SuppressWarnings("unused")
   class GcmEncryptor extends BlockCipherMode3 implements CipherOutput
   {
      private BufferState cipherState;
      private byte[] initState;
      private byte[] aad;
      private int tagLength;

      GcmEncryptor(byte[] key, byte[] iv, byte[] aad, int tagLength, int ivSize) throws ProtocolException
      {
         super(iv, 16, 16, 1, 1, ivSize);

         this.cipherState = new BufferState();
         this.initState = null;
         this.aad = null;
         // These defaults are replaced a few lines below by the constructor arguments.
         this.tagLength = 96;
         this.started = true;
         this.finished = true;
         this.streaming = true;

         this.cipherState.indices = new int[16 * 4];

         this.initState = iv;
         this.aad = aad;
         this.tagLength = tagLength;

         // The key schedule is written into cipherState.indices, and expandKey's return value is
         // kept in cipherState.offset for GcmEngine to use.
         this.cipherState.offset = BlockCipherCore.expandKey(key, 0, key.length, this.cipherState.indices, new int[16 * 4]);
      }

      /**
       * Replaces the IV, AAD and tag length without expanding the key again, so the key from the
       * constructor stays in use.
       */
      @Override
      public void initialize(byte[] initState, byte[] aad, int tagLength) throws ProtocolException
      {
         this.initState = initState;
         this.aad = aad;
         this.tagLength = tagLength;
      }

      @Override
      protected void processBlock() throws Exception
      {
         // The buffer is replaced by its ciphertext, which has the same length.
         this.inputBuffer = encryptBlock(this.inputBuffer);
      }

      protected byte[] encryptBlock(byte[] data) throws Exception
      {
         // Reset the state and load the IV and AAD unless the state is already at stage 2.
         if (this.cipherState.blockSize != 2)
         {
            GcmEngine.reset(this.cipherState);
            GcmEngine.setIV(this.cipherState, this.initState);
            GcmEngine.addAad(this.cipherState, this.aad);
         }

         byte[] encrypted = new byte[data.length];
         // The final true selects encryption; the decryptor makes the same call with false.
         GcmEngine.process(this.cipherState, data, encrypted, true);

         return encrypted;
      }

      protected byte[] encryptWithTag(byte[] data, int offset, int count) throws Exception
      {
         // For example, offset 10 and count 8 on a 16-byte array fail because 18 > 16.
         if (offset + count > data.length)
            throw new Exception("Offset and length combination goes beyond bounds of array.");

         byte[] output = new byte[count];
         byte[] block = new byte[count];
         System.arraycopy(data, offset, block, 0, count);
         byte[] ciphertext = encryptBlock(block);
         // The tag must be computed after encryptBlock, because GcmEngine builds it from the state
         // that processing leaves behind.
         byte[] tag = new byte[tagLength / 8];
         GcmEngine.computeTag(cipherState, tag);
         // The tag is kept only in cipherState.value, so a caller must read it through getBytes
         // after transform and before the next transform replaces it.
         cipherState.value = tag;
         return ciphertext;
      }

      @Override
      public byte[] transform(byte[] data, int offset, int count) throws Exception
      {
         return encryptWithTag(data, offset, count);
      }

      @Override
      public byte[] getBytes()
      {
         return this.cipherState.value;
      }
   }

   @SuppressWarnings("unused")
   class GcmDecryptor extends BlockCipherMode2 implements CipherOutput
   {
      private BufferState cipherState;
      private byte[] initState;
      private byte[] aad;
      private byte[] tag;
      private int tagLength;

      GcmDecryptor(byte[] key, byte[] iv, byte[] aad, byte[] tag, int tagLength, int ivSize) throws ProtocolException
      {
         // The decryptor is built the same way as the encryptor, and it also holds the expected
         // tag.
         super(iv, 16, 16, 1, 1, ivSize);

         this.cipherState = new BufferState();
         this.initState = null;
         this.aad = null;
         this.tag = null;
         this.tagLength = 96;
         this.started = true;
         this.finished = true;
         this.streaming = true;

         this.cipherState.indices = new int[16 * 4];

         this.initState = iv;
         this.aad = aad;
         this.tag = tag;
         this.tagLength = tagLength;

         this.cipherState.offset = BlockCipherCore.expandKey(key, 0, key.length, this.cipherState.indices, new int[16 * 4]);
      }

      /**
       * Replaces the IV, AAD, expected tag and tag length while keeping the already expanded key.
       */
      @Override
      public void initState(byte[] initState, byte[] aad, byte[] tag, int tagLength) throws ProtocolException
      {
         this.initState = initState;
         this.aad = aad;
         this.tag = tag;
         this.tagLength = tagLength;
      }

      @Override
      protected void cryptBlock() throws Exception
      {
         this.inputBuffer = decryptBlock(this.inputBuffer);
      }

      protected byte[] decryptBlock(byte[] data) throws Exception
      {
         // Reset the state and load the IV and AAD unless the state is already at stage 2.
         if (this.cipherState.blockSize != 2)
         {
            GcmEngine.reset(this.cipherState);
            GcmEngine.setIV(this.cipherState, this.initState);
            GcmEngine.addAad(this.cipherState, this.aad);
         }

         byte[] decrypted = new byte[data.length];
         GcmEngine.process(this.cipherState, data, decrypted, false);

         return decrypted;
      }

      protected byte[] decryptAndVerify(byte[] data, int offset, int length) throws Exception
      {
         if (offset + length > data.length)
            throw new Exception("Offset and length combination goes beyond bounds of array.");

         // With a 96-bit tag length, a 12-byte tag passes this check, while an empty tag or, say,
         // a 16-byte tag throws before any data is decrypted.
         if (this.tag.length <= 0 && this.tagLength != 0)
            throw new ProtocolException("Tag must be specified.");
         else if (this.tagLength / 8 != this.tag.length)
            throw new ProtocolException(2001, "Failed to decrypt: invalid cipher/tag.");

         byte[] dataToDecrypt = new byte[length];
         System.arraycopy(data, offset, dataToDecrypt, 0, length); // retain buffer - do not resize.
         byte[] decryptedData = decryptBlock(dataToDecrypt);
         // The reference tag is computed from the state after decryption, which mirrors the
         // encryptor's order.
         byte[] testTag = new byte[this.tag.length];
         GcmEngine.computeTag(this.cipherState, testTag);

         // This is a byte-by-byte comparison that examines every byte before deciding. The decrypted data
         // is returned only when every byte of the tag matches.
         int diff = 0;
         // Any differing byte leaves nonzero bits in diff, and the loop never stops early.
         for (int i = 0; i < this.tag.length; i++)
            diff |= testTag[i] ^ this.tag[i];
         if (diff != 0)
            throw new ProtocolException(2001, "Failed to decrypt: invalid cipher/tag.");

         return decryptedData;
      }

      @Override
      public byte[] transform(byte[] data, int offset, int count) throws Exception
      {
         return decryptAndVerify(data, offset, count);
      }

      @Override
      public byte[] getBytes()
      {
         // Returns the caller-supplied expected tag, not a computed one.
         return this.tag;
      }
   }
}
