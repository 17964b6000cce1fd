/*
 * Defines AES parameters: the constructor fills in the key-size ranges and default sizes, the
 * generate methods fill key and IV with random bytes, and the create methods build the transform.
 * A feedback size of 7 selects an XTS transform, which takes only the key. Any other feedback size
 * builds a block-cipher engine from the key, IV, feedback size, rounds and IV size.
 */
package QuabeTix;

public class AesCipherSpec extends SymmetricAlgorithmBase
{
   public AesCipherSpec()
   {
      decryptionKeySizes = new TagRange[] {new TagRange(128, 256, 64)};
      encryptionKeySizes = new TagRange[] {new TagRange(128, 128, 0)};

      blockSize = 128;
      ivSize = 128;
      keySize = 256;
      feedbackSize = 1;
      rounds = 1;
   }

   @Override
   public void generateKey() throws ProtocolException
   {
      // Generate a random AES key.
      setKey(CryptoFactory.randomBytes(keySize / 8));
   }

   @Override
   public void generateIV() throws ProtocolException
   {
      // Generate a random AES IV.
      setIV(CryptoFactory.randomBytes(blockSize / 8));
   }

   @Override
   public CipherTransform createEncryptor(byte[] inputKey, byte[] inputVector) throws ProtocolException
   {
      // Create an encryption transform using this algorithm.
      if (feedbackSize == 7)
         return new XtsCipher(inputKey, false);
      else
         return new BlockCipherEngine(inputKey, inputVector, feedbackSize, rounds, ivSize);
   }

   @Override
   public CipherTransform createDecryptor(byte[] inputKey, byte[] inputVector) throws ProtocolException
   {
      // Create a decryption transform using this algorithm.
      if (feedbackSize == 7)
         return new XtsCipher(inputKey, true);
      else
         return new BlockCipherDecryptEngine(inputKey, inputVector, feedbackSize, rounds, ivSize);
   }
}
