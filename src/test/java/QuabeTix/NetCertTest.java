package QuabeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

import teltetix.Certificate;
import teltetix.TelteTixException;

/**
 * Certificates and keys load through teltetix.Certificate from PEM, DER and PKCS#12 (a leaf
 * certificate issued by a test CA, its PKCS#8 key, and a PFX with both and the CA, password
 * "secret", base64 in the resource; made once with openssl) and show subject, issuer, dates, thumbprints and the key fingerprint.
 */
public class NetCertTest {

  static byte[] resource(String name) throws Exception {
    InputStream in = NetCertTest.class.getResourceAsStream("/QuabeTix/netcert/" + name);
    try {
      return in.readAllBytes();
    } finally {
      in.close();
    }
  }

  /** The DER of the PEM certificate; binary files would not survive the build's resource filtering. */
  static byte[] leafDer() throws Exception {
    String pem = new String(resource("leaf.pem"), "US-ASCII");
    return java.util.Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
  }

  static byte[] pfx() throws Exception {
    return java.util.Base64.getMimeDecoder().decode(resource("leaf.p12.b64"));
  }

  static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
    return sb.toString();
  }

  static byte[] sshString(byte[] b) {
    byte[] r = new byte[b.length + 4];
    r[0] = (byte) (b.length >>> 24);
    r[1] = (byte) (b.length >>> 16);
    r[2] = (byte) (b.length >>> 8);
    r[3] = (byte) b.length;
    System.arraycopy(b, 0, r, 4, b.length);
    return r;
  }

  /** The values every loaded form must show, worked out with the JDK from the DER. */
  static void assertShows(X509Certificate x, Certificate c) throws Exception {
    assertShows(x, c, true);
  }

  static void assertShows(X509Certificate x, Certificate c, boolean keyFingerprint) throws Exception {
    assertEquals("CN=net-cert.test, O=Example, C=US", c.getSubject());
    assertEquals("CN=Example Test CA, O=Example Trust, C=US", c.getIssuer());
    assertEquals(DateTime.formatDate(x.getNotBefore(), "dd-MMM-yyyy HH:mm:ss"), c.getEffectiveDate());
    assertEquals(DateTime.formatDate(x.getNotAfter(), "dd-MMM-yyyy HH:mm:ss"), c.getExpirationDate());
    assertEquals("1A2B3C", c.getSerialNumber().toUpperCase());
    assertEquals("SHA256withRSA", c.getSignatureAlgorithm());
    assertEquals("3", c.getVersion().replace("V", ""));
    assertEquals(2048, c.getPublicKeyLength());
    byte[] der = x.getEncoded();
    assertEquals(hex(MessageDigest.getInstance("MD5").digest(der)), c.getThumbprintMD5());
    assertEquals(hex(MessageDigest.getInstance("SHA-1").digest(der)), c.getThumbprintSHA1());
    assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(der)), c.getThumbprintSHA256());
    assertEquals("net-cert.test", c.getSubjectAltNames());
    assertEquals("Digital Signatures, Key Encryption", c.getUsage());
    if (!keyFingerprint) return;
    // The fingerprint is the colon-separated MD5 of the key in SSH wire form.
    RSAPublicKey key = (RSAPublicKey) x.getPublicKey();
    java.io.ByteArrayOutputStream blob = new java.io.ByteArrayOutputStream();
    blob.write(sshString("ssh-rsa".getBytes("US-ASCII")));
    blob.write(sshString(key.getPublicExponent().toByteArray()));
    blob.write(sshString(key.getModulus().toByteArray()));
    String md5 = hex(MessageDigest.getInstance("MD5").digest(blob.toByteArray()));
    assertEquals(md5.replaceAll("(..)(?!$)", "$1:"), c.getFingerprint());
  }

  /** A DER INTEGER magnitude with its top bit set gets a leading zero, one byte long or more. */
  @Test
  public void derIntegerMagnitudesStayPositive() throws Exception {
    DerEncoder der = new DerEncoder();
    der.writeIntegerBytes(new byte[] { (byte) 0x80 });
    der.writeIntegerBytes(new byte[] { (byte) 0x80, 0 });
    assertEquals("02020080" + "0203008000", hex(der.toBytes()));
  }

  /**
   * Through the platform key store (the JVM) and through the library's own ASN.1 stores (what
   * Android uses, where the platform security API is off).
   */
  @Test
  public void certificatesLoadFromPemDerAndPkcs12() throws Exception {
    boolean platform = ProviderSettings.usePlatformSecurityApi;
    try {
      ProviderSettings.usePlatformSecurityApi = true;
      loadAll();
      ProviderSettings.usePlatformSecurityApi = false;
      loadAll();
    } finally {
      ProviderSettings.usePlatformSecurityApi = platform;
    }
  }

  void loadAll() throws Exception {
    byte[] der = leafDer();
    X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(der));

    Certificate pem = new Certificate(new String(resource("leaf.pem"), "US-ASCII"));
    assertShows(x, pem);
    assertFalse(pem.getPrivateKeyAvailable());

    Certificate bin = new Certificate(der);
    assertShows(x, bin);

    Certificate pfx = new Certificate(Certificate.cstPFXBlob, pfx(), "secret", "*");
    assertShows(x, pfx);
    assertTrue(pfx.getPrivateKeyAvailable());
  }

  /** A PFX in the legacy form (RC2-40 certificates, triple-DES key, made with openssl -legacy) opens on the Android path. */
  @Test
  public void legacyPkcs12OpensWithTheLibraryStores() throws Exception {
    boolean platform = ProviderSettings.usePlatformSecurityApi;
    try {
      ProviderSettings.usePlatformSecurityApi = false;
      byte[] p12 = java.util.Base64.getMimeDecoder().decode(resource("leaf.legacy.p12.b64"));
      Certificate c = new Certificate(Certificate.cstPFXBlob, p12, "secret", "*");
      assertEquals("CN=net-cert.test, O=Example, C=US", c.getSubject());
      assertTrue(c.getPrivateKeyAvailable());
    } finally {
      ProviderSettings.usePlatformSecurityApi = platform;
    }
  }

  /** An Ed25519 SSH public key whose raw bytes begin with a zero byte keeps all 32 bytes. */
  @Test
  public void ed25519KeyWithLeadingZeroKeepsItsFingerprint() throws Exception {
    String line = "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIABZWVeps9F8ytt1UE3a3zdpbtedGHpMxIQ2psaXWlkM zero@test";
    Certificate c = new Certificate(Certificate.cstSSHPublicKeyBlob, line, "", "*");
    String md5 = hex(MessageDigest.getInstance("MD5").digest(java.util.Base64.getDecoder().decode(line.split(" ")[1])));
    assertEquals(md5.replaceAll("(..)(?!$)", "$1:"), c.getFingerprint());
  }

  @Test
  public void pemWithKeyGivesThePrivateKey() throws Exception {
    String text = new String(resource("leaf.pem"), "US-ASCII") + new String(resource("leaf.key.pem"), "US-ASCII");
    Certificate c = new Certificate(Certificate.cstPEMKeyBlob, text, "", "*");
    assertEquals("CN=net-cert.test, O=Example, C=US", c.getSubject());
    assertTrue(c.getPrivateKeyAvailable());
    // The private key read from PEM matches the certificate's public key.
    java.security.interfaces.RSAPrivateCrtKey priv =
        (java.security.interfaces.RSAPrivateCrtKey) new CertHandle(Certificate.cstPEMKeyBlob, text, "", "*").getPrivateKey();
    X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(leafDer()));
    assertEquals(((RSAPublicKey) x.getPublicKey()).getModulus(), priv.getModulus());
  }

  /**
   * Password-protected keys: traditional OpenSSL PEM (DES-EDE3-CBC), PKCS#8 with PBES2 (AES-256),
   * and an OpenSSH key (bcrypt KDF, aes256-ctr) made with ssh-keygen, whose MD5 fingerprint
   * ssh-keygen gave as fe:93:34:f3:40:c8:13:29:b2:51:45:a3:d3:b6:54:7f. A bare key gets a
   * generated self-signed certificate.
   */
  @Test
  public void encryptedKeysLoadWithTheirPassword() throws Exception {
    String leafFingerprint = new Certificate(new String(resource("leaf.pem"), "US-ASCII")).getFingerprint();
    String[] files = { "leaf.des3.pem", "leaf.enc.p8.pem" };
    for (String f : files) {
      Certificate c = new Certificate(Certificate.cstPEMKeyBlob, new String(resource(f), "US-ASCII"), "secret", "*");
      assertTrue(f, c.getPrivateKeyAvailable());
      assertTrue(f, c.getSubject().startsWith("CN=pem_key_"));
      assertEquals(f, leafFingerprint, c.getFingerprint());
    }
    String sshFingerprint = "fe:93:34:f3:40:c8:13:29:b2:51:45:a3:d3:b6:54:7f";
    Certificate ssh = new Certificate(Certificate.cstPEMKeyBlob, new String(resource("ssh_rsa.key"), "US-ASCII"), "secret", "*");
    assertTrue(ssh.getPrivateKeyAvailable());
    assertEquals(sshFingerprint, ssh.getFingerprint());
    Certificate pub = new Certificate(Certificate.cstSSHPublicKeyBlob, new String(resource("ssh_rsa.pub"), "US-ASCII"), "", "*");
    assertFalse(pub.getPrivateKeyAvailable());
    assertEquals(sshFingerprint, pub.getFingerprint());
    for (String f : new String[] { "leaf.des3.pem", "leaf.enc.p8.pem", "ssh_rsa.key" }) {
      try {
        new Certificate(Certificate.cstPEMKeyBlob, new String(resource(f), "US-ASCII"), "wrong", "*");
        fail(f + ": a wrong key password must be refused");
      } catch (TelteTixException expected) {
        assertEquals(f, 280, expected.getCode());
      }
    }
  }

  @Test
  public void wrongPasswordAndNonCertificateDataAreRefused() throws Exception {
    try {
      new Certificate(Certificate.cstPFXBlob, pfx(), "wrong", "*");
      fail("a wrong PFX password must be refused");
    } catch (TelteTixException expected) {
      assertEquals(271, expected.getCode());
    }
    try {
      new Certificate("not a certificate".getBytes("US-ASCII"));
      fail("data that holds no certificate must be refused");
    } catch (TelteTixException expected) {
      assertEquals(271, expected.getCode());
    }
  }
}
