package QuabeTix;

import java.util.Hashtable;

/**
 * One TLS cipher suite as its standard name describes it: key exchange, bulk cipher with its key
 * size, and hash. The table holds the IANA ids of the suites known by name.
 */
class CipherSuiteComparator {
  static final Hashtable SUITE_TABLE = new Hashtable();
  static final Hashtable KEY_EXCHANGE_TABLE = new Hashtable();

  private static final Object[][] SUITES = {
    { "TLS_AES_128_GCM_SHA256", 0x1301 }, { "TLS_AES_256_GCM_SHA384", 0x1302 },
    { "TLS_CHACHA20_POLY1305_SHA256", 0x1303 }, { "TLS_AES_128_CCM_SHA256", 0x1304 },
    { "TLS_AES_128_CCM_8_SHA256", 0x1305 },
    { "TLS_RSA_WITH_NULL_MD5", 0x0001 }, { "TLS_RSA_WITH_NULL_SHA", 0x0002 },
    { "TLS_RSA_WITH_RC4_128_MD5", 0x0004 }, { "TLS_RSA_WITH_RC4_128_SHA", 0x0005 },
    { "TLS_RSA_WITH_DES_CBC_SHA", 0x0009 }, { "TLS_RSA_WITH_3DES_EDE_CBC_SHA", 0x000A },
    { "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 0x0013 }, { "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 0x0016 },
    { "TLS_RSA_WITH_AES_128_CBC_SHA", 0x002F }, { "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 0x0032 },
    { "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 0x0033 }, { "TLS_RSA_WITH_AES_256_CBC_SHA", 0x0035 },
    { "TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 0x0038 }, { "TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 0x0039 },
    { "TLS_RSA_WITH_NULL_SHA256", 0x003B }, { "TLS_RSA_WITH_AES_128_CBC_SHA256", 0x003C },
    { "TLS_RSA_WITH_AES_256_CBC_SHA256", 0x003D }, { "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", 0x0040 },
    { "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 0x0067 }, { "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", 0x006A },
    { "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 0x006B }, { "TLS_RSA_WITH_AES_128_GCM_SHA256", 0x009C },
    { "TLS_RSA_WITH_AES_256_GCM_SHA384", 0x009D }, { "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 0x009E },
    { "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", 0x009F }, { "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", 0x00A2 },
    { "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", 0x00A3 },
    { "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", 0xC004 }, { "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", 0xC005 },
    { "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", 0xC007 }, { "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", 0xC008 },
    { "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 0xC009 }, { "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 0xC00A },
    { "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", 0xC00E }, { "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", 0xC00F },
    { "TLS_ECDHE_RSA_WITH_RC4_128_SHA", 0xC011 }, { "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", 0xC012 },
    { "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 0xC013 }, { "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 0xC014 },
    { "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 0xC023 }, { "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", 0xC024 },
    { "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 0xC027 }, { "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 0xC028 },
    { "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 0xC02B }, { "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 0xC02C },
    { "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 0xC02F }, { "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 0xC030 },
    { "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256", 0xCCA8 },
    { "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256", 0xCCA9 },
    { "TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256", 0xCCAA },
  };

  static {
    for (int i = 0; i < SUITES.length; i++) {
      SUITE_TABLE.put(SUITES[i][0], SUITES[i][1]);
    }
    String[][] kx = {
      { "RSA", "RSA" }, { "DHE_RSA", "DHE" }, { "DHE_DSS", "DHE" }, { "DH_anon", "DH" },
      { "ECDHE_RSA", "ECDHE" }, { "ECDHE_ECDSA", "ECDHE" }, { "ECDH_RSA", "ECDH" },
      { "ECDH_ECDSA", "ECDH" }, { "ECDH_anon", "ECDH" }, { "", "ECDHE" },
    };
    for (int i = 0; i < kx.length; i++) {
      KEY_EXCHANGE_TABLE.put(kx[i][0], kx[i][1]);
    }
  }

  private String suiteName;
  private int suiteId;
  private String keyExchange = "";
  private String keyExchangeName = "";
  private String cipherName = "";
  private int keySize;
  private String hashName = "";
  private int hashSize;

  /**
   * The suite of that standard name ("SSL_" names read as "TLS_"); its id is the table's, or 0
   * when the table does not know it.
   */
  static CipherSuiteComparator lookup(String name, Hashtable table) {
    CipherSuiteComparator suite = new CipherSuiteComparator();
    String n = name.trim().toUpperCase();
    if (n.startsWith("SSL_")) {
      n = "TLS_" + n.substring(4);
    }
    suite.suiteName = n;
    Object id = table.get(n);
    suite.suiteId = id == null ? 0 : ((Integer) id).intValue();
    String body = n.startsWith("TLS_") ? n.substring(4) : n;
    int with = body.indexOf("_WITH_");
    String bulk = with < 0 ? body : body.substring(with + 6);
    suite.keyExchange = with < 0 ? "" : body.substring(0, with);
    int h = bulk.lastIndexOf('_');
    String hash = h < 0 ? "" : bulk.substring(h + 1);
    if (hash.equals("8") || hash.equals("POLY1305") || hash.equals("CCM") || hash.equals("GCM")) {
      hash = "";
    }
    if (hash.length() > 0) {
      bulk = bulk.substring(0, h);
    }
    suite.cipherName = bulk;
    suite.hashName = hash;
    suite.hashSize = hash.equals("MD5") ? 16 : hash.equals("SHA") ? 20 : hash.startsWith("SHA")
        ? Integer.parseInt(hash.substring(3)) / 8 : 0;
    suite.keySize = cipherKeyBits(bulk) / 8;
    return suite;
  }

  private static int cipherKeyBits(String bulk) {
    if (bulk.startsWith("3DES")) return 192;
    if (bulk.startsWith("DES40")) return 40;
    if (bulk.startsWith("DES")) return 64;
    if (bulk.startsWith("CHACHA20")) return 256;
    if (bulk.startsWith("NULL")) return 0;
    String[] parts = bulk.split("_");
    for (int i = 0; i < parts.length; i++) {
      try {
        return Integer.parseInt(parts[i]);
      } catch (NumberFormatException e) {
      }
    }
    return 0;
  }

  /** Names the suite's key exchange from the table (TLS 1.3 suites name none: ECDHE). */
  static CipherSuiteComparator resolve(CipherSuiteComparator suite, Hashtable keyExchanges) {
    Object name = keyExchanges.get(suite.keyExchange);
    suite.keyExchangeName = name != null ? (String) name : suite.keyExchange;
    return suite;
  }

  /**
   * The IANA id of the suite, or 0 when unknown; with FIPS, suites on algorithms outside FIPS
   * (RC4, DES, ChaCha20, MD5, NULL) give -1.
   */
  static int getSuiteId(String name, boolean fips) {
    CipherSuiteComparator suite = lookup(name, SUITE_TABLE);
    if (fips && (suite.cipherName.startsWith("RC4") || suite.cipherName.startsWith("DES")
        || suite.cipherName.startsWith("CHACHA20") || suite.cipherName.startsWith("NULL")
        || suite.hashName.equals("MD5"))) {
      return -1;
    }
    return suite.suiteId;
  }

  String getSuiteName() {
    return suiteName;
  }

  String getCipherName() {
    return cipherName;
  }

  /** The bulk cipher's key size in bytes. */
  int getKeySize() {
    return keySize;
  }

  /** True for suites that carry no separate MAC hash (AEAD ciphers). */
  boolean omitsHash() {
    return hashName.length() == 0;
  }

  String getHashName() {
    return hashName;
  }

  /** The hash size in bytes. */
  int getHashSize() {
    return hashSize;
  }

  String getKeyExchangeName() {
    return keyExchangeName;
  }
}
