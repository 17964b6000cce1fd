package QuabeTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.junit.Test;

/** RSA, ECDSA, EdDSA and X25519 through CryptoFactory as the engines call it (software provider). */
public class AsymmetricKatTest {

  private static byte[] h(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  private static EcKeyData rawKey(int curve, String sk, String pk) {
    EcKeyData k = new EcKeyData();
    k.curveId = curve;
    k.rawPrivateKey = sk == null ? null : h(sk);
    k.rawPublicKey = h(pk);
    return k;
  }

  /** RFC 8032 7.1 tests 1 and 2 (Ed25519) and 7.4 "blank" (Ed448): exact signatures; a changed byte fails. */
  @Test
  public void eddsaRfc8032() {
    String[][] vectors = {
      {"3", "9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60", "d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a", "",
       "e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b"},
      {"3", "4ccd089b28ff96da9db6c346ec114e0f5b8a319f35aba624da8cf6ed4fb8a6fb", "3d4017c3e843895a92b70aa74d1b7ebc9c982ccf2ec4968cc0cd55f12af4660c", "72",
       "92a009a9f0d4cab8720e820b5f642540a2b27b5416503f8fb3762223ebdb69da085ac1e43e15996e458f3613d0f11d8c387b2eaeb4302aeeb00d291612bb0c00"},
      {"4", "6c82a562cb808d10d632be89c8513ebf6c929f34ddfa8c9f63c9960ef6e348a3528c8a3fcc2f044e39a3fc5b94492f8f032e7549a20098f95b",
       "5fd7449b59b461fd2ce787ec616ad46a1da1342485a70e1f8a0ea75d80e96778edf124769b46c7061bd6783df1e50f6cd1fa1abeafe8256180", "",
       "533a37f6bbe457251f023c0d88f976ae2dfb504a843e34d2074fd823d41a591f2b233f034f628281f2fd7a22ddd47d7828c59bd0a21bfd3980ff0d2028d4b18a9df63e006c5d1c2d345b925d8dc00b4104852db99ac5c7cdda8530a113a0f4dbb61149f05a7363268c71d95808ff2e652600"}};
    for (String[] v : vectors) {
      int curve = Integer.parseInt(v[0]);
      byte[] msg = h(v[3]);
      assertArrayEquals(h(v[4]), CryptoFactory.sign(rawKey(curve, v[1], v[2]), msg, null));
      EcKeyData pub = rawKey(curve, null, v[2]);
      assertTrue(CryptoFactory.verify(pub, h(v[4]), msg, null));
      byte[] bad = h(v[4]);
      bad[bad.length / 2] ^= 1;
      assertFalse(CryptoFactory.verify(pub, bad, msg, null));
    }
  }

  /** RFC 6979 A.2.5 (P-256, SHA-256, "sample"): the published signature verifies; ours verifies here and in the JDK. */
  @Test
  public void ecdsaP256() throws Exception {
    EcKeyData pub = new EcKeyData();
    pub.curveId = 0;
    pub.publicX = h("60FED4BA255A9D31C961EB74C6356D68C049B8923B61FA6CE669622E60F29FB6");
    pub.publicY = h("7903FE1008B8BC99A41AE9E95628BC64F2F1B20C2D7E9F5177A3C294D4462299");
    byte[] r = h("EFD48B2AACB6A8FD1140DD9CD45E81D69D2C877B56AAF991C34D0EA84EAF3716");
    byte[] s = h("F7CB1C942D657C41D436C7A1B6E29F65F3E900DBB9AFF4064DC4AB2F843ACDA8");
    byte[] msg = "sample".getBytes("US-ASCII");
    byte[] raw = new byte[64];
    System.arraycopy(r, 0, raw, 0, 32);
    System.arraycopy(s, 0, raw, 32, 32);
    assertTrue(CryptoFactory.verify(pub, raw, msg, "SHA256"));
    assertTrue(CryptoFactory.verify(pub, CryptoFactory.encodeDerSignature(r, s), msg, "SHA256"));
    assertFalse(CryptoFactory.verify(pub, raw, "samplf".getBytes("US-ASCII"), "SHA256"));

    EcKeyData priv = new EcKeyData();
    priv.copyFrom(pub, false);
    priv.privateKey = h("C9AFA9D845BA75166B5C215767B1D6934E50C3DB36E89B127B8A622B120F6721");
    byte[] sig = CryptoFactory.sign(priv, msg, "SHA256");
    assertEquals(64, sig.length);
    assertTrue(CryptoFactory.verify(pub, sig, msg, "SHA256"));

    AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
    ap.init(new ECGenParameterSpec("secp256r1"));
    PublicKey jdkPub = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
        new ECPoint(new BigInteger(1, pub.publicX), new BigInteger(1, pub.publicY)), ap.getParameterSpec(ECParameterSpec.class)));
    Signature jdk = Signature.getInstance("SHA256withECDSAinP1363Format");
    jdk.initVerify(jdkPub);
    jdk.update(msg);
    assertTrue(jdk.verify(sig));
  }

  /** Modulus and exponents of a JDK key, without its CRT values. */
  private static RsaKeyData rsaKey(RSAPrivateCrtKey k) {
    RsaKeyData d = new RsaKeyData();
    d.modulus = CryptoFactory.toBytes(k.getModulus());
    d.publicExponent = CryptoFactory.toBytes(k.getPublicExponent());
    d.privateExponent = CryptoFactory.toBytes(k.getPrivateExponent());
    return d;
  }

  /** PKCS#1 v1.5: RsaEngine's SHA-256 signature equals the JDK's for the same key; encryption round-trips with the JDK. */
  @Test
  public void rsaPkcs1() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(1024);
    KeyPair kp = gen.generateKeyPair();
    RSAPrivateCrtKey k = (RSAPrivateCrtKey) kp.getPrivate();
    RsaKeyData priv = rsaKey(k);
    priv.primeP = CryptoFactory.toBytes(k.getPrimeP());
    priv.primeQ = CryptoFactory.toBytes(k.getPrimeQ());
    priv.primeExponentP = CryptoFactory.toBytes(k.getPrimeExponentP());
    priv.primeExponentQ = CryptoFactory.toBytes(k.getPrimeExponentQ());
    priv.crtCoefficient = CryptoFactory.toBytes(k.getCrtCoefficient());
    RsaKeyData pub = new RsaKeyData();
    pub.modulus = priv.modulus;
    pub.publicExponent = priv.publicExponent;
    byte[] msg = "sample".getBytes("US-ASCII");

    Signature jdk = Signature.getInstance("SHA256withRSA");
    jdk.initSign(k);
    jdk.update(msg);
    byte[] jdkSig = jdk.sign();
    assertArrayEquals(jdkSig, CryptoFactory.sign(priv, msg, "SHA256"));
    assertTrue(CryptoFactory.verify(pub, jdkSig, msg, "SHA256"));
    jdkSig[10] ^= 1;
    assertFalse(CryptoFactory.verify(pub, jdkSig, msg, "SHA256"));

    byte[] ct = CryptoFactory.encrypt(pub, msg, false);
    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    c.init(Cipher.DECRYPT_MODE, k);
    assertArrayEquals(msg, c.doFinal(ct));
    assertArrayEquals(msg, CryptoFactory.decrypt(priv, ct, false));
  }

  /** PSS over a bare hash (signHashed) uses the MGF1 hash for M', so the JDK verifies it. */
  @Test
  public void rsaPssSignHashed() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(1024);
    KeyPair kp = gen.generateKeyPair();
    RsaEngine engine = new RsaEngine();
    engine.importParameters(rsaKey((RSAPrivateCrtKey) kp.getPrivate()));
    byte[] msg = "sample".getBytes("US-ASCII");
    byte[] sig = engine.signHashed(java.security.MessageDigest.getInstance("SHA-256").digest(msg), true, "SHA256", -1);
    Signature jdk = Signature.getInstance("RSASSA-PSS");
    jdk.setParameter(new java.security.spec.PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
    jdk.initVerify(kp.getPublic());
    jdk.update(msg);
    assertTrue(jdk.verify(sig));
  }

  /** OAEP with a label and no hash given (SHA-1): the label is hashed both ways, as in the JDK. */
  @Test
  public void rsaOaepWithLabel() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(1024);
    KeyPair kp = gen.generateKeyPair();
    RSAPrivateCrtKey k = (RSAPrivateCrtKey) kp.getPrivate();
    RsaKeyData priv = rsaKey(k);
    byte[] msg = "sample".getBytes("US-ASCII");
    byte[] label = "label".getBytes("US-ASCII");
    OAEPParameterSpec spec = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, new PSource.PSpecified(label));
    Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
    c.init(Cipher.DECRYPT_MODE, k, spec);
    assertArrayEquals(msg, c.doFinal(CryptoFactory.encrypt(priv, msg, true, label, null, null)));
    c.init(Cipher.ENCRYPT_MODE, kp.getPublic(), spec);
    assertArrayEquals(msg, CryptoFactory.decrypt(priv, c.doFinal(msg), true, label, null, null));
  }

  /** A key imported without CRT values after another key is used on its own, not with the old key's primes. */
  @Test
  public void rsaReimportWithoutCrt() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(1024);
    RSAPrivateCrtKey a = (RSAPrivateCrtKey) gen.generateKeyPair().getPrivate();
    KeyPair kp = gen.generateKeyPair();
    RSAPrivateCrtKey b = (RSAPrivateCrtKey) kp.getPrivate();
    RsaEngine engine = new RsaEngine();
    RsaKeyData first = rsaKey(a);
    first.primeP = CryptoFactory.toBytes(a.getPrimeP());
    first.primeQ = CryptoFactory.toBytes(a.getPrimeQ());
    engine.importParameters(first);
    engine.importParameters(rsaKey(b));
    byte[] msg = "sample".getBytes("US-ASCII");
    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    c.init(Cipher.ENCRYPT_MODE, kp.getPublic());
    assertArrayEquals(msg, engine.decrypt(c.doFinal(msg), false, null, null, null));
  }

  /** Shifting right by the whole word count gives zero; 3073 bytes are refused with a protocol error. */
  @Test
  public void bigNumberShiftAndSize() {
    BigNumber n = new BigNumber(5);
    BigNumber.shiftRight(n, 33);
    assertTrue(BigNumber.isZero(n));
    try {
      BigNumber.fromBytes(new byte[3073], n);
      fail("3073 bytes accepted");
    } catch (ProtocolException expected) {
    }
  }

  /** RFC 7748 6.1: the X25519 shared secret through deriveSharedSecret. */
  @Test
  public void x25519Rfc7748() {
    EcKeyData alice = rawKey(5, "77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a", "8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a");
    EcKeyData bob = rawKey(5, null, "de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f");
    assertArrayEquals(h("4a5d9d5ba4ce2de1728e3bf480350f25e07e21c947d19e3376f09b3c1e161742"), CryptoFactory.deriveSharedSecret(alice, bob));
  }
}
