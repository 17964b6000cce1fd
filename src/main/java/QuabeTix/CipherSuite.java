package QuabeTix;

/**
 * Symmetric algorithm with a 256-bit key size and a 512-bit block size.
 */
public class CipherSuite extends SymmetricAlgorithmBase {



  private long counter = 0;

  public CipherSuite() {
    // Only a 256-bit key and a 512-bit block are accepted.
    decryptionKeySizes = new TagRange[] {new TagRange(256, 256, 0)};
    encryptionKeySizes = new TagRange[] {new TagRange(512, 512, 0)};
    blockSize = 512;
    ivSize = 512;
    keySize = 256;
    rounds = 1;
  }


  @Override
  public void setKey(byte[] value) {
    // The key is cloned, so later changes to the caller's array have no effect.
    key = value.clone();
  }


  @Override
  public void generateKey() throws ProtocolException {
    setKey(CryptoFactory.randomBytes(keySize / 8));
  }


  @Override
  public void generateIV() throws ProtocolException {
    // Random bytes of block size are stored as the IV.
    setIV(CryptoFactory.randomBytes(blockSize / 8));
  }


  @Override
  public CipherTransform createEncryptor(byte[] value, byte[] iv) throws ProtocolException {
    // Encryption and decryption use different transform classes but take the same mode, padding
    // and counter.
    return new PaddedBlockFilter(value, iv, feedbackSize, rounds, counter);
  }


  @Override
  public CipherTransform createDecryptor(byte[] value, byte[] iv) throws ProtocolException {
    return new KeystreamCipher(value, iv, feedbackSize, rounds, counter);
  }
}
