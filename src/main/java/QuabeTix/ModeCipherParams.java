package QuabeTix;

/**
 * Represents the parameters of a block cipher algorithm with tag and nonce settings.
 * This class is used internally to control block cipher behavior.
 */
public class ModeCipherParams extends SymmetricAlgorithmBase {

   private int tagBits = 0;
   private int nonceLength = 0;

   /**
    * Creates a new instance with its default sizes.
    */
   public ModeCipherParams() {
      decryptionKeySizes = new TagRange[]{new TagRange(128, 128, 0)};
      encryptionKeySizes = new TagRange[]{new TagRange(64, 64, 0)};
      tagBits = 64;
      blockSize = 64;
      ivSize = 64;
      keySize = 128;
      feedbackSize = 1;
      rounds = 1;
   }

   @Override
   public void generateKey() throws ProtocolException {
    setKey(CryptoFactory.randomBytes(keySize / 8));
   }

   @Override
   public void generateIV() throws ProtocolException {
     setIV(CryptoFactory.randomBytes(blockSize / 8));
   }

   @Override
   public CipherTransform createEncryptor(final byte[] key, final byte[] iv) throws ProtocolException {
      // Tag and nonce settings go to both the encryptor and the decryptor, so both sides must
      // agree on them.
      return new TeaCbcCipher(key, iv, feedbackSize, rounds, tagBits, nonceLength, ivSize);
   }

   @Override
   public CipherTransform createDecryptor(final byte[] key,  final byte[] iv) throws ProtocolException {
      return new CipherBlockStreamMode(key, iv, feedbackSize, rounds, tagBits, nonceLength, ivSize);
   }

}
