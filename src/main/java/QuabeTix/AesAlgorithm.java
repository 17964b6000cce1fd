/*
 * AesAlgorithm fixes its parameters in the constructor and builds keys and IVs of those sizes from
 * random bytes. It hands the same feedback, round, feedback-bit and IV settings to a
 * CipherBlockStream for encryption and to a CipherStreamFilter for decryption.
 */
package QuabeTix;

public class AesAlgorithm extends SymmetricAlgorithmBase
{
  /**
   * Private to this class and passed only to the two transforms, set to 32 by the constructor.
   */
  private int feedbackBits = 0;
  
  public AesAlgorithm() {
    // isValidKeySize in the base class reads only the decryption sizes, so this range alone
    // decides which key sizes setKeySize accepts.
    this.decryptionKeySizes = new TagRange[] { new TagRange(128, 128, 0) };
    this.encryptionKeySizes = new TagRange[] { new TagRange(128, 128, 0) };
    this.feedbackBits = 32;
    this.blockSize = 64;
    this.ivSize = 64;
    this.keySize = 128;
    this.feedbackSize = 1;
    this.rounds = 1;
  }
  
  @Override
  public void generateKey() throws ProtocolException { this.setKey(CryptoFactory.randomBytes(this.keySize / 8)); }
  
  @Override
  public void generateIV() throws ProtocolException { this.setIV(CryptoFactory.randomBytes(this.blockSize / 8)); }
  
  @Override
  public CipherTransform createEncryptor(byte[] ivBytes, byte[] keyBytes) throws ProtocolException { return new CipherBlockStream(ivBytes, keyBytes, this.feedbackSize, this.rounds, this.feedbackBits, this.ivSize); }
  
  @Override
  public CipherTransform createDecryptor(byte[] ivBytes, byte[] keyBytes) throws ProtocolException { return new CipherStreamFilter(ivBytes, keyBytes, this.feedbackSize, this.rounds, this.feedbackBits, this.ivSize); }
}
