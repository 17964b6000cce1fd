package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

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

  // Seals through the AEAD class the factory hands out, called as BcfksKeyStore calls it (tag length,
  // then encrypt/decrypt with key, nonce and AAD); checks ciphertext and tag, opens it, refuses a changed tag.
  private static void aead(String name, int tagBits, String key, String nonce, String aad, String plain, String cipher,
      String tag) throws Exception {
    AeadCipher alg = (AeadCipher) CryptoFactory.getSymmetricAlgorithm(name);
    alg.setTagLength(tagBits);
    byte[] p = hex(plain);
    CipherOutput enc = alg.encrypt(hex(key), hex(nonce), hex(aad));
    byte[] c = enc.transform(p, 0, p.length);
    byte[] t = enc.getBytes().clone();
    assertEquals(name, cipher + " " + tag, hex(c) + " " + hex(t));
    assertEquals(name + " back", plain, hex(alg.decrypt(hex(key), hex(nonce), hex(aad), t).transform(c.clone(), 0, c.length)));
    t[t.length - 1] ^= 1;
    try {
      alg.decrypt(hex(key), hex(nonce), hex(aad), t).transform(c.clone(), 0, c.length);
      fail(name + " accepted a changed tag");
    } catch (ProtocolException expected) {
    }
  }

  private static String zeros(int n) {
    return new String(new char[2 * n]).replace('\0', '0');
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
    assertEquals("2269552ab0f85ca6",
        hex(Rc2Cipher2.encrypt(new byte[8], hex("88bca90e90875a7f0f79c384627bafb2"), new byte[8], 128)).substring(0, 16));
    check("cast5", 2, "0123456712345678234567893456789a", "0000000000000000", "0123456789abcdef", "238b4fe5847e44b2");
    check("cast5", 2, "01234567123456782345", "0000000000000000", "0123456789abcdef", "eb6a711a2c02271b");
    check("cast5", 2, "0123456712", "0000000000000000", "0123456789abcdef", "7ac816d16e9b302e");
    check("twofish", 2, "00000000000000000000000000000000", "00000000000000000000000000000000",
        "00000000000000000000000000000000", "9f589f5cf6122c32b6bfec2f2ae8c35a");
    // IDEA: Lai-Massey vector, in ECB and (forward cipher on the decrypting side) CFB
    check("idea", 2, "00010002000300040005000600070008", zeros(8), "0000000100020003", "11fbed2b01986de5");
    check("idea", 4, "00010002000300040005000600070008", "0000000100020003", zeros(8), "11fbed2b01986de5");
  }

  @Test
  public void teaFamily() throws Exception {
    // TEA (32 cycles) in ECB and CFB, XXTEA (big-endian words): published zero-key vectors
    check("tea", 2, zeros(16), zeros(8), zeros(8), "41ea3a0a94baa940");
    check("tea", 4, zeros(16), "0102030405060708", zeros(8), "6a2f9cf3fccf3c55");
    check("xxtea", 2, zeros(16), zeros(8), zeros(8), "053704ab575d8c80");
    // The factory's "xtea" runs the engine's mode 0 (a variant, 64 cycles): round trip only.
    // The published XTEA vector is the engine's mode 1 at 32 cycles.
    String k = "000102030405060708090a0b0c0d0e0f";
    SymmetricAlgorithm xtea = CryptoFactory.getSymmetricAlgorithm("xtea");
    CryptoFactory.setFeedbackSize(xtea, 1);
    CryptoFactory.setRounds(xtea, 1);
    CryptoFactory.setKey(xtea, hex(k));
    CryptoFactory.setIV(xtea, hex("0102030405060708"));
    byte[] p = hex("41424344454647484142434445464748"), c = xtea.createEncryptor().transform(p, 0, p.length);
    assertEquals(hex(p), hex(xtea.createDecryptor().transform(c, 0, c.length)));
    int[] ks = new int[4];
    XteaCipher.loadKey(hex(k), ks);
    XteaCipher.encipher(p, ks, 32, 1);
    assertEquals("497df3d072612cb5", hex(p).substring(0, 16));
  }

  @Test
  public void aeadCiphers() throws Exception {
    // GCM spec (McGrew/Viega) test cases 4 and 6: 96-bit IV, and a 60-byte IV run through GHASH
    String k = "feffe9928665731c6d6a8f9467308308", a = "feedfacedeadbeeffeedfacedeadbeefabaddad2",
        p = "d9313225f88406e5a55909c5aff5269a86a7a9531534f7da2e4c303d8a318a721c3c0c95956809532fcf0e2449a6b525b16aedf5aa0de657ba637b39";
    aead("aes-gcm", 128, k, "cafebabefacedbaddecaf888", a, p,
        "42831ec2217774244b7221b784d0d49ce3aa212f2c02a4e035c17e2329aca12e21d514b25466931c7d8f6a5aac84aa051ba30b396a0aac973d58e091",
        "5bc94fbc3221a5db94fae95ae7121a47");
    aead("aes-gcm", 128, k,
        "9313225df88406e555909c5aff5269aa6a7a9538534f7da1e4c303d2a318a728c3c0c95156809539fcf0e2429a6b525416aedbf5a0de6a57a637b39b", a, p,
        "8ce24998625615b603a033aca13fb894be9112a5c3a211a8ba262a3cca7e2ca701e4a9a4fba43c90ccdcb281d48c7c6fd62875d2aca417034c34aee5",
        "619cc5aefffe0bfa462af43c1699d050");
    // SP 800-38C C.1 and C.3
    k = "404142434445464748494a4b4c4d4e4f";
    aead("aes-ccm", 32, k, "10111213141516", "0001020304050607", "20212223", "7162015b", "4dac255d");
    aead("aes-ccm", 64, k, "101112131415161718191a1b", "000102030405060708090a0b0c0d0e0f10111213",
        "202122232425262728292a2b2c2d2e2f3031323334353637", "e3b201a9f5b71a7a9b1ceaeccd97e70b6176aad9a4428aa5", "484392fbc1b09951");
    // RFC 8439 2.8.2
    p = hex("Ladies and Gentlemen of the class of '99: If I could offer you only one tip for the future, sunscreen would be it."
        .getBytes(StandardCharsets.US_ASCII));
    k = "808182838485868788898a8b8c8d8e8f909192939495969798999a9b9c9d9e9f";
    a = "50515253c0c1c2c3c4c5c6c7";
    String n = "070000004041424344454647";
    aead("chacha20-poly1305", 128, k, n, a, p,
        "d31a8d34648e60db7b86afbc53ef7ec2a4aded51296e08fea9e2b5a736ee62d63dbea45e8ca9671282fafb69da92728b1a71de0a9e060b2905d6a5b6"
            + "7ecd3b3692ddbd7f2d778b8c9803aee328091b58fab324e4fad675945585808b4831d7bc3ff4def08e4b7a9de576d26586cec64b6116",
        "1ae10b594f09e26a7e902ecbd0600691");
    // GCM spec test case 2, through the no-argument encryptor and decryptor
    AeadCipher gcm = new AeadCipherEngine("aes-gcm", null);
    gcm.setTagLength(128);
    gcm.setKey(new byte[16]);
    gcm.setIV(new byte[12]);
    CipherTransform enc = gcm.createEncryptor();
    byte[] c = enc.transform(new byte[16], 0, 16);
    assertEquals("0388dace60b6a392f328c2b971b2fe78 ab6e47d42cec13bdf53a67b21257bddf",
        hex(c) + " " + hex(((CipherOutput) enc).getBytes()));
    assertEquals(zeros(16), hex(gcm.createDecryptor().transform(c, 0, c.length)));
    // The JDK-backed engine runs a ChaCha name as ChaCha20-Poly1305: RFC 8439 2.8.2 tag, and back
    AeadCipher cc = new AeadCipherEngine("chacha20-poly1305", null);
    cc.setTagLength(128);
    CipherOutput ce = cc.encrypt(hex(k), hex(n), hex(a));
    c = ce.transform(hex(p), 0, p.length() / 2);
    assertEquals("1ae10b594f09e26a7e902ecbd0600691", hex(ce.getBytes()));
    assertEquals(p, hex(cc.decrypt(hex(k), hex(n), hex(a), ce.getBytes()).transform(c, 0, c.length)));
  }

  @Test
  public void streamCiphers() throws Exception {
    // RFC 6229, 40-bit key, offset 0
    check("rc4", 2, "0102030405", null, zeros(16), "b2396305f03dc027ccc3524a0a1118a8");
    // RFC 8439 A.1 #1 (counter 0)
    check("chacha20", 2, zeros(32), zeros(12), zeros(64),
        "76b8e0ada0f13d90405d6ae55386bd28bdd219b8a08ded1aa836efcc8b770dc7da41597c5157488d7724e03fb8d84a376a43b8f41518a11cc387b669b2ee6586");
    // "salsa20" is XSalsa20 (24-byte nonce): NaCl's stream vector, first 32 bytes
    check("salsa20", 2, "1b27556473e985d462cd51197a9a46c76009549eac6474f206c4ee0844f68389",
        "69696ee955b62b73cd62bda875fc73d68219e0036b7a0b37", zeros(32), "eea6a7251c1e72916d11c2cb214d3c252539121d8e234e652d651fa4c8cff880");
    // eSTREAM Salsa20/20 set 1 vector 0 (128-bit key), the engine's plain Salsa20
    Salsa20 salsa = new Salsa20();
    salsa.init(hex("80" + zeros(15)), new byte[8], 0, 20, 0);
    byte[] b = new byte[32];
    salsa.update(b);
    assertEquals("4dfa5e481da23ea09a31022050859936da52fcee218005164f267cb65f5cfd7f", hex(b));
  }

  @Test
  public void ctrModeDecryptsAPartialLastBlock() throws Exception {
    // SP 800-38A F.5.1, first block and 4 bytes of the second, unpadded
    check("aes", 6, "2b7e151628aed2a6abf7158809cf4f3c", "f0f1f2f3f4f5f6f7f8f9fafbfcfdfeff",
        "6bc1bee22e409f96e93d7e117393172aae2d8a57", "874d6191b620e3261bef6864990db6ce9806f66b");
  }

  @Test
  public void generatedKeyAndIvRoundTrip() throws Exception {
    // No key or IV set: the encryptor generates both and the decryptor uses them.
    for (String name : new String[] { "tea", "xtea", "idea" }) {
      SymmetricAlgorithm alg = CryptoFactory.getSymmetricAlgorithm(name);
      CryptoFactory.setFeedbackSize(alg, 1);
      CryptoFactory.setRounds(alg, 1);
      byte[] p = hex("41424344454647484142434445464748"), c = alg.createEncryptor().transform(p, 0, p.length);
      assertEquals(name, hex(p), hex(alg.createDecryptor().transform(c, 0, c.length)));
    }
    // The JDK-backed algorithms with only an IV set generate the key and keep the IV.
    for (String name : new String[] { "aes", "3des" }) {
      SymmetricAlgorithm alg = new SymmetricCipherAlgorithm(name, null);
      alg.setFeedbackSize(1);
      alg.setRounds(1);
      alg.setIV(new byte[alg.getBlockSize() / 8]);
      byte[] p = hex("41424344454647484142434445464748"), c = alg.createEncryptor().transform(p, 0, p.length);
      assertEquals(name, hex(p), hex(alg.createDecryptor().transform(c, 0, c.length)));
    }
  }

  @Test
  public void streamEnginesRestartOnSetup() throws Exception {
    // A new setup starts a fresh block even after a partial one (RFC 8439 A.1 #1, eSTREAM set 1 vector 0)
    ChaCha20 chacha = new ChaCha20();
    chacha.setup(new byte[32], new byte[12], 0);
    chacha.encryptBytes(new byte[10]);
    chacha.setup(new byte[32], new byte[12], 0);
    byte[] b = new byte[16];
    chacha.encryptBytes(b);
    assertEquals("76b8e0ada0f13d90405d6ae55386bd28", hex(b));
    // With an 8-byte nonce the 64-bit counter's low word comes first: counter 1 gives block 1.
    chacha.setup(new byte[32], new byte[8], 1);
    b = new byte[16];
    chacha.encryptBytes(b);
    assertEquals("9f07e7be5551387a98ba977c732d080d", hex(b));
    Salsa20 salsa = new Salsa20();
    salsa.init(hex("80" + zeros(15)), new byte[8], 0, 20, 0);
    salsa.update(new byte[10]);
    salsa.init(hex("80" + zeros(15)), new byte[8], 0, 20, 0);
    b = new byte[16];
    salsa.update(b);
    assertEquals("4dfa5e481da23ea09a31022050859936", hex(b));
  }

  @Test
  public void ccmDecryptsDataFedInParts() throws Exception {
    // SP 800-38C C.3, ciphertext handed over in two parts
    AeadCipher alg = (AeadCipher) CryptoFactory.getSymmetricAlgorithm("aes-ccm");
    alg.setTagLength(64);
    byte[] c = hex("e3b201a9f5b71a7a9b1ceaec"), c2 = hex("cd97e70b6176aad9a4428aa5");
    CipherOutput dec = alg.decrypt(hex("404142434445464748494a4b4c4d4e4f"), hex("101112131415161718191a1b"),
        hex("000102030405060708090a0b0c0d0e0f10111213"), hex("484392fbc1b09951"));
    dec.transformInto(c, 0, c.length, new byte[c.length], 0);
    assertEquals("202122232425262728292a2b2c2d2e2f3031323334353637", hex(dec.transform(c2, 0, c2.length)));
  }
}
