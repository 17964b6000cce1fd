package QuabeTix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Published cipher vectors, through CryptoFactory and the algorithms the default provider hands out.
 * Modes as the library numbers them: 1 CBC, 2 ECB, 3 OFB, 4 CFB, 6 CTR; padding 1 is none.
 */
public class CipherKatTest {

  private static byte[] hex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  private static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte v : b) sb.append(String.format("%02x", v & 0xFF));
    return sb.toString();
  }

  // Encrypts, checks the published ciphertext, then decrypts it back.
  private static void check(String name, int mode, String key, String iv, String plain, String cipher) throws Exception {
    SymmetricAlgorithm alg = CryptoFactory.getSymmetricAlgorithm(name);
    CryptoFactory.setFeedbackSize(alg, mode);
    CryptoFactory.setRounds(alg, 1);
    CryptoFactory.setKey(alg, hex(key));
    if (iv != null) CryptoFactory.setIV(alg, hex(iv));
    byte[] p = hex(plain);
    byte[] c = alg.createEncryptor().transform(p, 0, p.length);
    assertEquals(name + " mode " + mode, cipher, hex(c));
    assertEquals(name + " mode " + mode + " back", plain, hex(alg.createDecryptor().transform(c, 0, c.length)));
  }

  @Test
  public void aesModes() throws Exception {
    // FIPS 197 C.1 and SP 800-38A F.2.1, F.3.13, F.4.1, F.5.1 (first block)
    check("aes", 2, "000102030405060708090a0b0c0d0e0f", "00000000000000000000000000000000",
        "00112233445566778899aabbccddeeff", "69c4e0d86a7b0430d8cdb78070b4c55a");
    check("aes256-cbc", 2, "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f",
        "00000000000000000000000000000000", "00112233445566778899aabbccddeeff", "8ea2b7ca516745bfeafc49904b496089");
    String k = "2b7e151628aed2a6abf7158809cf4f3c", iv = "000102030405060708090a0b0c0d0e0f", p = "6bc1bee22e409f96e93d7e117393172a";
    check("aes", 1, k, iv, p, "7649abac8119b246cee98e9b12e9197d");
    check("aes", 4, k, iv, p, "3b3fd92eb72dad20333449f8e83cfb4a");
    check("aes", 3, k, iv, p + "ae2d8a571e03ac9c9eb76fac45af8e51", "3b3fd92eb72dad20333449f8e83cfb4a7789508d16918f03f53c52dac54ed825");
    check("aes", 6, k, "f0f1f2f3f4f5f6f7f8f9fafbfcfdfeff", p, "874d6191b620e3261bef6864990db6ce");
    check("rijndael", 2, "000102030405060708090a0b0c0d0e0f", "00000000000000000000000000000000",
        "00112233445566778899aabbccddeeff", "69c4e0d86a7b0430d8cdb78070b4c55a");
  }

  @Test
  public void desFamily() throws Exception {
    check("des", 2, "133457799bbcdff1", "0000000000000000", "0123456789abcdef", "85e813540f0ab405");
    // SP 800-67 example, first block
    check("3des", 2, "0123456789abcdef23456789abcdef01456789abcdef0123", "0000000000000000", "5468652071756663",
        "a826fd8ce53b855f");
  }

  @Test
  public void otherBlockCiphers() throws Exception {
    check("blowfish", 2, "0000000000000000", "0000000000000000", "0000000000000000", "4ef997456198dd78");
    check("blowfish", 2, "fedcba9876543210", "0000000000000000", "0123456789abcdef", "0aceab0fc6a0a28d");
    // RFC 2268 (effective bits = key bits), RFC 2144 B.1 (128, 80 and 40 bits)
    check("rc2", 2, "88bca90e90875a7f0f79c384627bafb2", "0000000000000000", "0000000000000000", "2269552ab0f85ca6");
    check("cast5", 2, "0123456712345678234567893456789a", "0000000000000000", "0123456789abcdef", "238b4fe5847e44b2");
    check("cast5", 2, "01234567123456782345", "0000000000000000", "0123456789abcdef", "eb6a711a2c02271b");
    check("cast5", 2, "0123456712", "0000000000000000", "0123456789abcdef", "7ac816d16e9b302e");
    check("twofish", 2, "00000000000000000000000000000000", "00000000000000000000000000000000",
        "00000000000000000000000000000000", "9f589f5cf6122c32b6bfec2f2ae8c35a");
  }

  @Test
  public void rc4Keystream() throws Exception {
    // RFC 6229, 40-bit key, offset 0
    check("rc4", 2, "0102030405", null, "00000000000000000000000000000000", "b2396305f03dc027ccc3524a0a1118a8");
  }
}
