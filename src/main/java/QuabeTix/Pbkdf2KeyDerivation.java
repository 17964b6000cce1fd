package QuabeTix;

public class Pbkdf2KeyDerivation
{
   /**
    * The empty byte array.
    */
   private static byte[] EMPTY_BYTES = new byte[0];

   /**
    *  Use prf property to get or set prf for algorithm.
    */
   private String prfAlgorithm = "HMACSHA1";

   /**
    *  Use password to get or set password for algorithm.
    */
   private byte[] password = new byte[0];

   /**
    *  Use salt to get or set salt for algorithm.
    */
   private byte[] salt = new byte[0];

   /**
    *  Use iterationCount to get or set iterationCount for algorithm.
    */
   private int iterationCount;

   /**
    *  Use keyLength to get or set keyLength for algorithm.
    */
   private int keyLength;

   /**
    *  The most recently derived key.
    */
   private byte[] derivedKey;

   /**
    *  Use prf property to get or set prf for algorithm.
    */
   public String getPrfAlgorithm()
   {
      return prfAlgorithm;
   }
   /**
    *  Use prf property to get or set prf for algorithm.
    */
   public void setPrfAlgorithm(String prfAlgorithm)
   {
      this.prfAlgorithm = prfAlgorithm;
   }
   /**
    *  Use password to get or set password for algorithm.
    */
   public byte[] getPassword()
   {
      return password;
   }
   /**
    *  Use password to get or set password for algorithm.
    */
   public void setPassword(byte[] password)
   {
      this.password = password;
   }
   /**
    *  Use salt to get or set salt for algorithm.
    */
   public byte[] getSalt()
   {
      return salt;
   }
   /**
    *  Use salt to get or set salt for algorithm.
    */
   public void setSalt(byte[] salt)
   {
      this.salt = salt;
   }
   /**
    *  Use iterationCount to get or set iterationCount for algorithm.
    */
   public int getIterationCount()
   {
      return iterationCount;
   }
   /**
    *  Use iterationCount to get or set iterationCount for algorithm.
    */
   public void setIterationCount(int iterationCount)
   {
      this.iterationCount = iterationCount;
   }
   /**
    *  Use keyLength to get or set keyLength for algorithm.
    */
   public int getKeyLength()
   {
      return keyLength;
   }
   /**
    *  Use keyLength to get or set keyLength for algorithm.
    */
   public void setKeyLength(int keyLength)
   {
      this.keyLength = keyLength;
   }
   /**
    *  Utility function that derives a key using the PRF algorithm and the password, salt, iterationCount, and keyLength previously set.
    *  @return The derived key.
    */
   public byte[] deriveDefaultKey() throws ProtocolException
   {
      BinaryValue prf = CryptoFactory.createKeyAgreement(getPrfAlgorithm());
      return deriveKey(prf, getPassword(), getSalt(), getIterationCount(), getKeyLength());
   }
   /**
    *  Key derivation using pbkdf2.
    */
   public byte[] deriveKey(BinaryValue prf, byte[] password, byte[] salt, int iterationCount, int keyLength) throws ProtocolException
   {
      // keyLength arrives in bits and is turned into bytes here, so 256 becomes 32; a value that
      // is not a multiple of 8 is truncated, so 100 gives 12 bytes.
      keyLength = keyLength / 8;
      // The MAC size is also in bits; for an HMAC over SHA-1 it is 160, which gives 20 bytes per
      // block.
      int hashLength = CryptoFactory.getDigestLength(prf) / 8;

      // Clear the previous derived key.
      derivedKey = new byte[keyLength];

      // an obvious derived key length check 
      if (keyLength > (Math.pow(2, 32) - 1) * hashLength)
         throw new ProtocolException(200, "derived key too long");

      // If password isn't set, use an empty array.
      if (password == null)
         password = EMPTY_BYTES;

      // If salt isn't set, use an empty array.
      if (salt == null)
         salt = EMPTY_BYTES;

      // Rounds up, so a 32-byte key with 20-byte blocks needs 2 blocks, or 40 bytes, of which only
      // the first 32 are kept.
      int blocksRequired = blockCount(keyLength, hashLength);
      byte[] block = new byte[blocksRequired * hashLength]; //Hold the computed blocks.
      int offset = 0;
      for (int i = 0; i < blocksRequired; i++)
      {
         // Block indices passed here start at 0; computeBlock adds 1 so that the first block
         // written into the salt is numbered 1.
         computeBlock(prf, password, salt, iterationCount, i, block, offset);
         offset += hashLength;
      }

      // Only need an keyLengths-byte prefix of the computed blocks.
      NetworkUtils.copyBytes(block, 0, derivedKey, 0, keyLength);
      return derivedKey; // derived key
   }

   /**
    * Computes one output block as the XOR of iterationCount chained PRF outputs and writes
    * prfLength bytes at output[ptr]. With iterationCount of 0 or less the block stays all zeros.
    */
   private static void computeBlock(BinaryValue prf, byte[] password, byte[] salt, int iterationCount, int block, byte[] output, int ptr) throws ProtocolException
   {
      // Allocate space for the salt and block index.
      int blockIndex = block + 1;
      byte[] saltIndexValue = new byte[salt.length + 4];
      NetworkUtils.copyBytes(salt, 0, saltIndexValue, 0, salt.length);
      // The block index is appended big-endian, so block 1 adds the bytes 00 00 00 01 after the
      // salt.
      saltIndexValue[salt.length + 0] = (byte)((0xff000000 & blockIndex) >> 24);
      saltIndexValue[salt.length + 1] = (byte)((0x00ff0000 & blockIndex) >> 16);
      saltIndexValue[salt.length + 2] = (byte)((0x0000ff00 & blockIndex) >> 8);
      saltIndexValue[salt.length + 3] = (byte)(0x000000ff & blockIndex);
      // The first round keys the PRF over salt plus index, and every later round runs over the
      // previous round's output.
      byte[] previousOutput = saltIndexValue;

      int prfLength = CryptoFactory.getDigestLength(prf) / 8;
      byte[] currentOutput = new byte[prfLength];
      for (int iteration = 0; iteration < iterationCount; iteration++)
      {
         // reset HMAC instance for next round
         prf.reset();

         // The password is set as the PRF key again on every round, because reset is called just
         // before it.
         CryptoFactory.setData(prf, password);
         prf.update(previousOutput, 0, previousOutput.length);

         previousOutput = prf.finish();
         // currentOutput starts at zero, so after the first round it holds the first PRF output,
         // and each later round XORs in the next.
         xorInto(currentOutput, previousOutput);
      }

      NetworkUtils.copyBytes(currentOutput, 0, output, ptr, prfLength);
   }

   /**
    * XORs only inputOutput.length bytes, so input must be at least that long.
    */
   private static void xorInto(byte[] inputOutput, byte[] input)
   {
      for (int xorPos = 0; xorPos < inputOutput.length; xorPos++)
         inputOutput[xorPos] ^= input[xorPos];
   }

   private int blockCount(int keyLength, int hashLength)
   {
      // This is a ceiling division. For example, 32 bytes over 20-byte blocks gives 1 plus 1,
      // which is 2.
      return keyLength / hashLength + (keyLength % hashLength > 0 ? 1 : 0);
   }

}
