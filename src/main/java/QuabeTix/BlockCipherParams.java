package QuabeTix;

/**
 * Represents the parameters of a block cipher algorithm.
 * This class is used internally to control block cipher behavior.
 */
public class BlockCipherParams extends SymmetricAlgorithmBase {


   /**
    * Creates a new instance with its default sizes.
    */
   public BlockCipherParams() {
      decryptionKeySizes = new TagRange[]{new TagRange(128, 128, 0)};
      encryptionKeySizes = new TagRange[]{new TagRange(128, 128, 0)};
      blockSize = 64;
      ivSize = 64;
      keySize = 128;
      feedbackSize = 1;
      rounds = 1;
   }

   @Override
   public CipherTransform createEncryptor(final byte[] key,  final byte[] iv) throws ProtocolException {
      return new IdeaEncryptor( key, iv, feedbackSize, rounds, ivSize);
   }

   @Override
   public CipherTransform createDecryptor( final byte[] key, final byte[] iv) throws ProtocolException {
      return new IdeaCipher( key, iv, feedbackSize, rounds, ivSize);
   }

   @Override
   public void generateKey() throws ProtocolException {
     // The random length follows keySize, so it is 16 bytes by default.
     setKey(CryptoFactory.randomBytes(keySize / 8));
   }

   @Override
   public void generateIV() throws ProtocolException {
     // The random length follows blockSize, so it is 8 bytes by default.
     setIV(CryptoFactory.randomBytes(blockSize / 8));
   }

   /**
    * Sets the initialization vector value.
    */
   @Override
   public void setIV(byte[] value) throws ProtocolException {
      super.setIV(value);
   }

}
