package QuabeTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Certmgr jobs, run through its engine CertificateManager with a listener of the test's own,
 * as the teltetix.Certmgr wrapper joins it (the wrapper's licence check refuses here; see
 * CertLicenceTest). The library's own stores are used, as on Android (no platform security API).
 */
public class CertCertmgrTest {

  /** What the engine reports, as the wrapper's fire methods receive it. */
  static class Events implements CertEventListener {
    final List<String> certList = new ArrayList<String>();
    final List<String> certChain = new ArrayList<String>();

    public void fireCertChain(byte[] der, String subject, String issuer, String serial, int status, int depth) {
      certChain.add(subject + "|" + issuer + "|" + serial);
    }

    public void fireCertList(byte[] der, String subject, String issuer, String serial, boolean hasPrivateKey) {
      certList.add(subject + "|" + issuer + "|" + hasPrivateKey);
    }

    public void fireLog(int level, String message, String type) {
    }
  }

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  Events events = new Events();
  CertificateManager engine;
  boolean platform;

  @Before
  public void setUp() {
    platform = ProviderSettings.usePlatformSecurityApi;
    ProviderSettings.usePlatformSecurityApi = false;
    engine = new CertificateManager(events, this);
    engine.setKeyLength(1024);
  }

  @After
  public void tearDown() {
    ProviderSettings.usePlatformSecurityApi = platform;
  }

  /** Opens a new, empty PFX file store (store type 2). */
  File useStore(String name) throws Exception {
    File store = dir.newFile(name);
    engine.setStoreType(2);
    engine.setStoreContents(store.getPath().getBytes("UTF-8"));
    engine.setStorePassword("secret");
    return store;
  }

  static String rfc(X509Certificate x, boolean issuer) {
    return (issuer ? x.getIssuerX500Principal() : x.getSubjectX500Principal()).getName().replace(",", ", ");
  }

  @Test
  public void aSelfSignedCertificateIsCreatedListedAndItsChainShown() throws Exception {
    useStore("store.pfx");
    engine.createCertificate("CN=cert.test, O=Example", 7);
    CertHandle cert = engine.getCertificate();
    X509Certificate x = cert.getX509Certificate();
    assertEquals("CN=cert.test, O=Example", rfc(x, false));
    assertEquals("CN=cert.test, O=Example", rfc(x, true));
    assertEquals(7, x.getSerialNumber().intValue());
    x.verify(x.getPublicKey());
    assertNotNull(cert.getPrivateKey());

    String list = engine.listCertificates();
    assertEquals("CN=cert.test, O=Example\tCN=cert.test, O=Example\t07\ttrue", list.trim());
    assertEquals("[CN=cert.test, O=Example|CN=cert.test, O=Example|true]", events.certList.toString());

    // The chain names come from the platform's certificate class, with or without a space after commas.
    String chain = engine.getCertificateChain();
    assertEquals("CN=cert.test,O=Example\tCN=cert.test,O=Example\t7\t0\t0", chain.trim().replace(", ", ","));
    assertEquals("[CN=cert.test,O=Example|CN=cert.test,O=Example|7]", events.certChain.toString().replace(", ", ","));
  }

  @Test
  public void certificatesAreExportedAndImportedAsPemDerAndPfx() throws Exception {
    useStore("store.pfx");
    engine.createCertificate("CN=cert.test, O=Example", 7);
    CertHandle created = engine.getCertificate();
    byte[] der = created.getX509Certificate().getEncoded();

    engine.setExportPrivateKey(false);
    engine.setExportFormat("PEM");
    engine.exportCertificate("", "");
    String pem = new String(engine.getExportedData(), "US-ASCII");
    assertTrue(pem, pem.startsWith("-----BEGIN CERTIFICATE-----"));
    engine.importCertificate(pem);
    assertArrayEquals(der, engine.getCertificate().getX509Certificate().getEncoded());

    File derFile = new File(dir.getRoot(), "cert.der");
    engine.setExportFormat("DER");
    engine.exportCertificate(derFile.getPath(), "");
    assertArrayEquals(der, Files.readAllBytes(derFile.toPath()));
    engine.loadCertificate(derFile.getPath());
    assertArrayEquals(der, engine.getCertificate().getX509Certificate().getEncoded());

    engine.setCertificate(created);
    File pfx = new File(dir.getRoot(), "cert.pfx");
    engine.setExportPrivateKey(true);
    engine.setExportFormat("PFX");
    engine.exportCertificate(pfx.getPath(), "pfxpass");
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(new ByteArrayInputStream(Files.readAllBytes(pfx.toPath())), "pfxpass".toCharArray());
    String alias = ks.aliases().nextElement();
    assertArrayEquals(der, ks.getCertificate(alias).getEncoded());
    assertEquals(created.getPrivateKey(), ks.getKey(alias, "pfxpass".toCharArray()));

    // The exported PFX opens as a store, its certificate listed with its key.
    engine.setStoreContents(pfx.getPath().getBytes("UTF-8"));
    engine.setStorePassword("pfxpass");
    assertEquals("CN=cert.test, O=Example\tCN=cert.test, O=Example\t07\ttrue", engine.listCertificates().trim());
    // Through the platform key store too, the third column is the serial number.
    ProviderSettings.usePlatformSecurityApi = true;
    assertEquals("CN=cert.test, O=Example\tCN=cert.test, O=Example\t7\ttrue", engine.listCertificates().trim());
    // A platform store holding only a set certificate lists that certificate.
    CertificateStore single = new CertificateStore();
    single.setCertificate(created.getX509Certificate());
    single.enumerate(engine);
    assertEquals("CN=cert.test, O=Example|CN=cert.test, O=Example|false", events.certList.get(events.certList.size() - 1));
    // With no key store loaded there is no chain: an empty one.
    assertEquals(0, single.getCertificateChain("cert.test").length);
  }

  @Test
  public void aCsrIsGeneratedSignedAndItsCertificateImported() throws Exception {
    useStore("ca.pfx");
    engine.createCertificate("CN=Test CA, O=Example", 1);
    X509Certificate ca = engine.getCertificate().getX509Certificate();
    engine.createKey("client");
    // The created key is shown: its private key as PEM, then its public key.
    String key = engine.getConfigProperty("CreatedKey");
    assertTrue(key, key.startsWith("-----BEGIN PRIVATE KEY-----") && key.contains("-----END PRIVATE KEY-----"));
    String csr = engine.createCSR("CN=client.test, O=Example", "client");
    assertTrue(csr, csr.startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
    String signed = engine.signCSR(csr.getBytes("US-ASCII"), 2);
    engine.importSignedCSR(signed.getBytes("US-ASCII"), "client");
    X509Certificate x = engine.getCertificate().getX509Certificate();
    assertEquals("CN=client.test, O=Example", rfc(x, false));
    assertEquals("CN=Test CA, O=Example", rfc(x, true));
    x.verify(ca.getPublicKey());
    String chain = engine.getCertificateChain();
    assertTrue(chain, chain.replace(", ", ",").startsWith("CN=client.test,O=Example\tCN=Test CA,O=Example\t"));
    assertEquals(1, events.certChain.size());
  }

  @Test
  public void aPemFileStoreIsListedByItsPath() throws Exception {
    useStore("store.pfx");
    engine.createCertificate("CN=cert.test, O=Example", 7);
    engine.setExportPrivateKey(false);
    engine.setExportFormat("PEM");
    engine.exportCertificate("", "");
    File pem = dir.newFile("store.pem");
    Files.write(pem.toPath(), engine.getExportedData());
    engine.setStoreType(6);
    engine.setStoreContents(pem.getPath().getBytes("UTF-8"));
    engine.setStorePassword("");
    assertEquals("CN=cert.test, O=Example\tCN=cert.test, O=Example\t07\tfalse", engine.listCertificates().trim());
  }

  /** A PKCS#7 store in indefinite-length BER, as streaming signers write it, lists its certificate. */
  @Test
  public void anIndefiniteLengthPkcs7StoreIsListed() throws Exception {
    useStore("store.pfx");
    engine.createCertificate("CN=cert.test, O=Example", 7);
    byte[] der = engine.getCertificate().getX509Certificate().getEncoded();
    java.io.ByteArrayOutputStream p7 = new java.io.ByteArrayOutputStream();
    p7.write(new byte[] { 0x30, (byte) 0x80, 6, 9, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 1, 7, 2, (byte) 0xA0, (byte) 0x80,
        0x30, (byte) 0x80, 2, 1, 1, 0x31, 0, 0x30, 11, 6, 9, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 1, 7, 1, (byte) 0xA0, (byte) 0x80 });
    p7.write(der);
    p7.write(new byte[] { 0, 0, 0x31, 0, 0, 0, 0, 0, 0, 0 });
    engine.setStoreType(12);
    engine.setStoreContents(p7.toByteArray());
    assertTrue(engine.listCertificates(), engine.listCertificates().startsWith("CN=cert.test, O=Example\t"));
  }

  interface Job {
    void run() throws Exception;
  }

  static void assertRefused(int code, String message, Job job) throws Exception {
    try {
      job.run();
      fail(message);
    } catch (ProtocolException e) {
      assertEquals(e.getMessage(), code, e.getErrorCode());
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void jobsWithoutWhatTheyNeedAreRefused() throws Exception {
    assertRefused(272, "A certificate must be specified", new Job() {
      public void run() { engine.exportCertificate("", ""); }
    });
    assertRefused(202, "Sign CSR", new Job() {
      public void run() { engine.signCSR(engine.createCSR("CN=client.test", "").getBytes(), 2); }
    });
    useStore("store.pfx");
    engine.createCertificate("CN=cert.test", 1);
    // A signed certificate whose key is not the named key is not taken.
    engine.createKey("other");
    final String signed = engine.signCSR(engine.createCSR("CN=client.test", "").getBytes(), 2);
    engine.createKey("client");
    assertRefused(282, "The public key doesn't match!", new Job() {
      public void run() throws Exception { engine.importSignedCSR(signed.getBytes("US-ASCII"), "client"); }
    });
    // A PFX store opens only with its password.
    engine.setStorePassword("wrong");
    assertRefused(271, "Cannot open certificate store", new Job() {
      public void run() { engine.listCertificates(); }
    });
    // Certificates are not created through the platform key store.
    ProviderSettings.usePlatformSecurityApi = true;
    assertRefused(702, "CreateCertificate is not available", new Job() {
      public void run() { engine.createCertificate("CN=other.test", 2); }
    });
  }
}
