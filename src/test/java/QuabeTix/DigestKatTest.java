package QuabeTix;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

/**
 * Digests, HMAC and PBKDF2 as the engines get them from CryptoFactory, against published vectors
 * (FIPS 180-4 / FIPS 202 examples, RFC 1320, RIPEMD-160 authors' page, RFC 4231, RFC 2202,
 * RFC 2286, RFC 6070).
 */
public class DigestKatTest {

  private static byte[] ascii(String s) {
    return s.getBytes(StandardCharsets.US_ASCII);
  }

  private static byte[] unhex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  private static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) {
      sb.append(String.format("%02x", x & 0xff));
    }
    return sb.toString();
  }

  private static void hashes(String name, String message, String expected) {
    assertEquals(name, expected, hex(CryptoFactory.hash(name, ascii(message))));
  }

  @Test
  public void sha1AndSha2OnAbcAndTwoBlockMessage() {
    String two = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq";
    hashes("SHA1", "abc", "a9993e364706816aba3e25717850c26c9cd0d89d");
    hashes("SHA1", two, "84983e441c3bd26ebaae4aa1f95129e5e54670f1");
    hashes("SHA-224", "abc", "23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7");
    hashes("SHA-256", "abc", "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad");
    hashes("SHA-256", two, "248d6a61d20638b8e5c026930c3e6039a33ce45964ff2167f6ecedd419db06c1");
    hashes("SHA-384", "abc", "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed"
        + "8086072ba1e7cc2358baeca134c825a7");
    hashes("SHA-512", "abc", "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
        + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f");
    String two1024 = "abcdefghbcdefghicdefghijdefghijkefghijklfghijklmghijklmnhijklmnoijklmnopjklmnopq"
        + "klmnopqrlmnopqrsmnopqrstnopqrstu";
    hashes("SHA-512", two1024, "8e959b75dae313da8cf4f72814fc143f8f7779c6eb9f7fa17299aeadb6889018"
        + "501d289e4900f7e4331b99dec4b5433ac7d329eeb6dd26545e96e55b874be909");
    hashes("SHA-512/224", "abc", "4634270f707b6a54daae7530460842e20e37ed265ceee9a43e8924aa");
    hashes("SHA-512/256", "abc", "53048e2681941ef99b2e29b76b4c7dabe4c2d0c634fc6d46e0e2f13107e7af23");
  }

  @Test
  public void md4Md5AndRipemd160() {
    hashes("MD4", "", "31d6cfe0d16ae931b73c59d7e0c089c0");
    hashes("MD4", "abc", "a448017aaf21d8525fc10ae87aa6729d");
    hashes("MD5", "abc", "900150983cd24fb0d6963f7d28e17f72");
    hashes("RIPEMD160", "abc", "8eb208f7e05d987a9b044a8e98c6b087f15a0bfc");
    hashes("RIPEMD160", "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq",
        "12a053384a9c0c88e405a06c27dcf49ada62eb2b");
    // MD5 || SHA-1, as TLS 1.0/1.1 sign it
    hashes("md5sha1", "abc", "900150983cd24fb0d6963f7d28e17f72a9993e364706816aba3e25717850c26c9cd0d89d");
  }

  @Test
  public void sha3AndShakeIncludingRateBoundaries() {
    hashes("SHA3-224", "abc", "e642824c3f8cf24ad09234ee7d3c766fc9a3a5168d0c94ad73b46fdf");
    hashes("SHA3-256", "abc", "3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532");
    hashes("SHA3-256", "", "a7ffc6f8bf1ed76651c14756a061d662f580ff4de43b49fa82d80a4b80f8434a");
    hashes("SHA3-384", "abc", "ec01498288516fc926459f58e2c6ad8df9b473cb0fc08c2596da7cf0e49be4b2"
        + "98d88cea927ac7f539f1edf228376d25");
    hashes("SHA3-512", "abc", "b751850b1a57168a5693cd924b6b096e08f621827444f70d884f5d0240d2712e"
        + "10e116e9192af3c91a7ec57647e3934057340b4cf408d5a56592f8274eec53f0");
    // 200 bytes of 0xA3 (FIPS 202 example) crosses the 136-byte rate
    byte[] a3 = new byte[200];
    java.util.Arrays.fill(a3, (byte) 0xA3);
    assertEquals("79f38adec5c20307a98ef76e8324afbfd46cfd81b22e3973c65fa1bd9de31787",
        hex(CryptoFactory.hash("SHA3-256", a3)));
    assertEquals("46b9dd2b0ba88d13233b3feb743eeb243fcd52ea62b81b82b50c27646ed5762f",
        hex(CryptoFactory.hash("shake256", new byte[0])).substring(0, 64));
    assertEquals("7f9c2ba4e88f827d616045507605853ed73b8093f6efbc88eb1a6eacfa66ef26",
        hex(CryptoFactory.hash("shake128", new byte[0])));
  }

  @Test
  public void streamedUpdatesGiveTheOneShotDigest() {
    // the TLS handshake hash feeds messages piecewise and finishes with an empty block
    DigestBase d = CryptoFactory.createHash("SHA-384");
    byte[] msg = ascii("abcdefghbcdefghicdefghijdefghijkefghijklfghijklmghijklmnhijklmnoijklmnopjklmnopq"
        + "klmnopqrlmnopqrsmnopqrstnopqrstu");
    d.reset();
    d.transformInto(msg, 0, 50, null, 0);
    d.transformInto(msg, 50, 40, null, 0);
    d.transform(msg, 90, msg.length - 90);
    assertEquals("09330c33f71147e83d192fc782cd1b4753111b173b3b05d22fa08086e3b0f712"
        + "fcc7c71a557e2db966c3e9fa91746039", hex(CryptoFactory.getDigest(d)));
  }

  private static String hmac(String name, byte[] key, byte[] data) {
    BinaryValue mac = CryptoFactory.createKeyAgreement(name);
    CryptoFactory.setData(mac, key);
    return hex(mac.digest(data));
  }

  @Test
  public void hmacShortAndOverlongKeys() {
    byte[] k20 = unhex("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b");
    byte[] hiThere = ascii("Hi There");
    assertEquals("b617318655057264e28bc0b6fb378c8ef146be00", hmac("HMAC-SHA1", k20, hiThere));
    assertEquals("9294727a3638bb1c13f48ef8158bfc9d", hmac("hmacmd5", unhex("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b"), hiThere));
    assertEquals("896fb1128abbdf196832107cd49df33f47b4b1169912ba4f53684b22",
        hmac("hmacsha224", k20, hiThere));
    assertEquals("b0344c61d8db38535ca8afceaf0bf12b881dc200c9833da726e9376c2e32cff7",
        hmac("HMAC-SHA-256", k20, hiThere));
    assertEquals("afd03944d84895626b0825f4ab46907f15f9dadbe4101ec682aa034c7cebc59c"
        + "faea9ea9076ede7f4af152e8b2fa9cb6", hmac("hmacsha384", k20, hiThere));
    assertEquals("87aa7cdea5ef619d4ff0b4241a1d6cb02379f4e2ce4ec2787ad0b30545e17cde"
        + "daa833b7d6b8a702038b274eaea3f4e4be9d914eeb61f1702e696c203a126854",
        hmac("hmacsha512", k20, hiThere));
    assertEquals("dda6c0213a485a9e24f4742064a7f033b43c4069",
        hmac("hmacripemd160", ascii("Jefe"), ascii("what do ya want for nothing?")));
    // RFC 4231 case 6: a 131-byte key is hashed first
    byte[] k131 = new byte[131];
    java.util.Arrays.fill(k131, (byte) 0xaa);
    assertEquals("60e431591ee0b67f0d8a26aacbf5b77f8e0bc6213728c5140546040f0ee37f54",
        hmac("hmacsha256", k131, ascii("Test Using Larger Than Block-Size Key - Hash Key First")));
    assertEquals("80b24263c7c1a3ebb71493c1dd7be8b49b46d1f41b4aeec1121b013783f8f3526b56d037e05f2598bd0fd2215d6a1e5295e64f73f63f0aec8b915a985d786598",
        hmac("hmacsha512", k131, ascii("Test Using Larger Than Block-Size Key - Hash Key First")));
  }

  @Test
  public void pbkdf2HmacSha1AndSha256() {
    assertEquals("0c60c80f961f0e71f3a9b524af6012062fe037a6",
        hex(CryptoFactory.pbkdf2(1, "HmacSHA1", ascii("password"), ascii("salt"), 20)));
    assertEquals("4b007901b765489abead49d926f721d065a429c1",
        hex(CryptoFactory.pbkdf2(4096, "HmacSHA1", ascii("password"), ascii("salt"), 20)));
    // more than one output block, key length not a multiple of the hash size
    assertEquals("3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038",
        hex(CryptoFactory.pbkdf2(4096, "HmacSHA1", ascii("passwordPASSWORDpassword"),
            ascii("saltSALTsaltSALTsaltSALTsaltSALTsalt"), 25)));
    assertEquals("120fb6cffcf8b32c43e7225256c4f837a86548c92ccc35480805987cb70be17b",
        hex(CryptoFactory.pbkdf2(1, "HmacSHA256", ascii("password"), ascii("salt"), 32)));
  }
}
