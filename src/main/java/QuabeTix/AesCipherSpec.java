package QuabeTix;

public class AesCipherSpec extends AlgorithmBase
{
   public AesCipherSpec()
   {
      // Key sizes run from 128 to 256 bits in 64-bit steps: 128, 192 or 256.
      keySizes = new TagRange[] {new TagRange(128, 256, 64)};
      blockSizes = new TagRange[] {new TagRange(128, 128, 0)};

      blockSize = 128;
      feedbackSize = 128;
      keySize = 256;
      cipherMode = 1;
      paddingMode = 1;
   }

   @Override
   public void generateKey() throws ProtocolException
   {
      // Generate a random AES key.
      setKey(CryptoProvider.randomBytes(keySize / 8));
   }

   @Override
   public void generateIV() throws ProtocolException
   {
      // Generate a random AES IV.
      setIV(CryptoProvider.randomBytes(blockSize / 8));
   }

   @Override
   public Transform createEncryptor(byte[] inputKey, byte[] inputVector) throws ProtocolException
   {
      // Create an encryption transform using this algorithm.
      if (cipherMode == 7)
         return new XtsCipher(inputKey, false);
      else
         return new BlockCipherEngine(inputKey, inputVector, cipherMode, paddingMode, feedbackSize);
   }

   @Override
   public Transform createDecryptor(byte[] inputKey, byte[] inputVector) throws ProtocolException
   {
      // Create a decryption transform using this algorithm.
      if (cipherMode == 7)
         return new XtsCipher(inputKey, true);
      else
         return new BlockCipherDecryptEngine(inputKey, inputVector, cipherMode, paddingMode, feedbackSize);
   }
}
