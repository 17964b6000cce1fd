package QuabeTix;

public class CbcModeSpec extends SymmetricAlgorithmBase {
    public CbcModeSpec() {
        encryptionKeySizes = new KeySizeRange[]{new KeySizeRange(64, Integer.MAX_VALUE - 32, 32)};
        decryptionKeySizes = new KeySizeRange[]{new KeySizeRange(128, 128, 0)};
        blockSize = 64;
        ivSize = 64;
        keySize = 128;
        feedbackSize = 1;
        rounds = 1;
    }

    @Override
    public void generateKey() throws ProtocolException {
        setKey(CryptoFactory.generateRandomBytes(keySize / 8));
    }

    @Override
    public void generateIV() throws ProtocolException {
        setIV(CryptoFactory.generateRandomBytes(blockSize / 8));
    }

    @Override
    public CipherTransform createEncryptor(byte[] key, byte[] iv) throws ProtocolException {
        return new DecryptStreamFilter(key, iv, feedbackSize, rounds, ivSize);
    }

    @Override
    public CipherTransform createDecryptor(byte[] key, byte[] iv) throws ProtocolException {
        return new CbcDecryptor(key, iv, feedbackSize, rounds, ivSize);
    }
}
