/*
 * Wraps an SSLSocket with the settings shared by its subclasses: protocol name, key store,
 * certificates, key-size floor and cipher filters. connectSocket calls the onConnect hook, then
 * applyCipherSuites, which uses sslSocket, so sslSocket must be set by then. performHandshake then
 * runs the handshake inline, or on a new thread when a parent connection exists. finishHandshake
 * runs once per handshake under syncObject: it logs and caches the negotiated parameters or
 * records the error, then wakes any waiters. Changing the protocol calls onDisconnect; changing
 * the key store or client certificate calls onReset, onAfterConnect and onDisconnect.
 */
package QuabeTix;

import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

// Shared SSL/TLS socket logic: cipher suite selection, handshake and
// reporting of the negotiated session parameters.

class SslConnectionBase extends ProtocolSettings {

  static final String[] protocolNames = { "TLSv1", "TLSv1.1", "TLSv1.2", "SSLv3", "SSLv2Hello", "" };
  static final int[] protocolFlags = { 192, 768, 3072, 48, 12, 3 };

  protected String keyStoreName = "";

  protected CertHandle clientCertificate;

  protected CertHandle acceptedServerCert;

  protected CertHandle serverCertificate;

  protected boolean checkCrl;

  protected String serverCaCerts = "";

  protected int minKeyBits;

  protected SSLSocket sslSocket;

  protected java.net.Socket socket;

  protected int enabledProtocolMask = 4032;

  /**
   * The default "*" selects every suite of the socket except anonymous and null-encryption ones.
   */
  protected String[] enabledCipherFilters = { "*" };

  protected boolean preferDhe = false;

  protected String protocol = "TLS";

  protected String keyManagerAlgorithm = "SunX509";

  protected String trustManagerAlgorithm = "SunX509";

  protected String certificateAlias = "";

  /**
   * finishHandshake fills this with the SSLNegotiated* entries after a successful handshake.
   */
  protected Hashtable sessionCache = new Hashtable(6);

  /**
   * When the filter is "*", chooses the socket's enabled suite list (true) or its supported list
   * (false).
   */
  protected boolean jdk5Compatible;

  protected ProtocolSettings parentConnection;

  /**
   * Estimates key bits from the part after "_WITH_": a known cipher prefix gives a start value,
   * then each later numeric underscore-separated token replaces it. Example:
   * TLS_RSA_WITH_AES_128_CBC_SHA256 matches no prefix, so extra stays -1 and the whole name is
   * scanned. The only numeric token is 128 ("SHA256" does not parse), giving 128. A name without
   * "_WITH_" gives 0.
   */
  private int parseCipherKeyBits(String cipherSuite) {
    String upper = cipherSuite.toUpperCase();
    int bits = 0;

    int idx = upper.indexOf("_WITH_");

    if (idx != -1) {
      idx += "_WITH_".length();

      String cut = upper.substring(idx);

      int extra = -1;

      if (cut.startsWith("FORTEZZA_CBC")) {
        bits = 96;
        extra = idx + "FORTEZZA_CBC".length();
      }
      else if (cut.startsWith("IDEA_CBC")) {
        bits = 128;
        extra = idx + "IDEA_CBC".length();
      }
      else if (cut.startsWith("RC2_CBC")) {
        extra = idx + "RC2_CBC".length();
      }
      else if (cut.startsWith("RC4")) {
        extra = idx + "RC4".length();
      }
      else if (cut.startsWith("DES40_CBC")) {
        bits = 40;
        extra = idx + "DES40_CBC".length();
      }
      else if (cut.startsWith("DES_CBC")) {
        bits = 56;
        extra = idx + "DES_CBC".length();
      }
      else if (cut.startsWith("3DES_EDE_CBC")) {
        bits = 168;
        extra = idx + "3DES_EDE_CBC".length();
      }

      // extra points just past the matched prefix, at its trailing underscore, so extra + 1 skips
      // that underscore. With no matched prefix, extra + 1 is 0 and the whole name is tokenized.
      StringTokenizer st = new StringTokenizer(upper.substring(extra + 1), "_");

      while (st.hasMoreTokens()) {
        // Non-numeric tokens are skipped; e.g. SSL_RSA_WITH_RC4_128_MD5 scans "128_MD5" and gets
        // 128.
        try {
          bits = Integer.parseInt(st.nextToken());
        }
        catch (Exception ex) {
        }
      }
    }

    return bits;
  }

  /**
   * "*" as the first filter means all socket suites but the anonymous and null-encryption ones:
   * the enabled list when jdk5Compatible is set, otherwise the supported list. An empty filter list
   * is returned unchanged and skips the key-size filter.
   */
  private String[] getEnabledCipherSuites() {
    String[] suites = enabledCipherFilters;

    if (enabledCipherFilters.length == 0) {
      return suites;
    }

    if (enabledCipherFilters[0].equals("*")) {
      if (jdk5Compatible) {
        suites = sslSocket.getEnabledCipherSuites();
      }
      else {
        suites = sslSocket.getSupportedCipherSuites();
      }

      Vector array = new Vector();

      for (int i = 0; i < suites.length; i++) {
        if (suites[i].indexOf("_anon_") < 0 && suites[i].indexOf("_WITH_NULL_") < 0) {
          array.addElement(suites[i]);
        }
      }

      suites = (String[]) array.toArray(new String[array.size()]);
    }
    else {
      // Explicit filters are used directly as suite names, with no pattern matching.
      suites = enabledCipherFilters;
    }

    // A floor of 0 turns this filter off; otherwise suites estimated below minKeyBits are dropped,
    // e.g. a DES_CBC suite (56) when minKeyBits is 128.
    if (minKeyBits != 0) {
      Vector array = new Vector();

      for (int i = 0; i < suites.length; i++) {
        String suite = suites[i];

        int keyBits = parseCipherKeyBits(suite);

        if (keyBits < minKeyBits) {
          continue;
        }

        array.addElement(suite);
      }

      suites = (String[]) array.toArray(new String[array.size()]);
    }

    return suites;
  }

  Object getSession() {
    // Null until a socket has been set.
    if (sslSocket == null) {
      return null;
    }

    SSLSession session = sslSocket.getSession();

    return session;
  }

  SslConnectionBase() throws Exception {
    super(null);
  }

  SslConnectionBase(ProtocolSettings baseObj, Object ownerObj) {
    super(ownerObj);

    parentConnection = baseObj;

    // On when androidVersion is 5.0 or higher, which makes "*" start from the enabled rather than
    // the supported suites.
    jdk5Compatible = (androidVersion >= 5.0);
  }

  /**
   * clientMode is the secure flag from connectSocket. The filtered list is reordered, logged and
   * set on sslSocket, so sslSocket must already exist.
   */
  protected void applyCipherSuites(boolean clientMode) {
    String[] suites = getEnabledCipherSuites();

    // Moves suites containing _DHE_ toward the front by swapping each into slot k, and k advances
    // only after a swap. Example: [A, B_DHE_, C] at i=1 becomes [B_DHE_, A, C] with k=1.
    if (isPreferDhe()) {
      int k = 0;

      for (int i = 0; i < suites.length; i++) {
        boolean shouldMove = suites[i].indexOf("_DHE_") >= 0;

        if (shouldMove && k < i) {
          String temp = suites[k];

          suites[k] = suites[i];

          suites[i] = temp;

          k++;
        }
      }
    }

    StringBuffer s = new StringBuffer();

    for (int i = 0; i < suites.length; i++) {
      s.append(suites[i]);

      if (i < suites.length - 1) {
        s.append("; ");
      }
    }

    logMessage("Enabling requested cipher suites [" + s + "]");

    sslSocket.setEnabledCipherSuites(suites);

    sslSocket.setUseClientMode(clientMode);
  }

  /**
   * Clears the stored error before throwing it, so each error is thrown once; does nothing when
   * none is stored.
   */
  void throwPendingError2() throws ProtocolException {
    if (error != null) {
      ProtocolException exc = error;

      logMessage(exc.getMessage());

      error = null;

      throw exc;
    }
  }

  /**
   * The input is normalized and "*" maps to "TLS"; onDisconnect runs only when the value actually
   * changes.
   */
  void setProtocol(String protocolId) {
    String oldProtocol = protocol;

    protocol = StringUtil.normalize(protocolId);

    if (protocol.equals("*")) {
      protocol = "TLS";
    }

    if (!protocol.equals(oldProtocol)) {
      onDisconnect();
    }
  }

  String getProtocol() {
    return protocol;
  }

  void setPreferDhe(boolean flag) {
    preferDhe = flag;
  }

  boolean isPreferDhe() {
    return preferDhe;
  }

  void setJdk5Compatible(boolean flag) {
    jdk5Compatible = flag;
  }

  boolean isJdk5Compatible() {
    return jdk5Compatible;
  }

  void setKeyStoreName(String s) throws ProtocolException {
    String key = keyStoreName;

    keyStoreName = StringUtil.normalize(s);

    if (!keyStoreName.equals(key)) {
      onReset();
      onAfterConnect();
      onDisconnect();
    }
  }

  String getKeyStoreName() {
    return this.keyStoreName;
  }

  void setClientCertificate(CertHandle cert) throws ProtocolException {
    CertHandle oldCert = clientCertificate;

    clientCertificate = cert;

    // Hooks run when the certificate is cleared or replaced by a different object; setting the
    // same object again, or null over null, does nothing.
    if (cert == null && oldCert != null || cert != null && cert != oldCert) {
      onReset();
      onAfterConnect();
      onDisconnect();
    }
  }

  public void setAcceptedServerCert(CertHandle certHandle) throws ProtocolException {
    acceptedServerCert = certHandle;
  }

  public void setCheckCrl(boolean flag) {
    checkCrl = flag;
  }

  public void setServerCaCerts(String s) {
    serverCaCerts = s;
  }

  CertHandle getServerCertificate() {
    return serverCertificate;
  }

  void setMinKeyBits(int value) {
    minKeyBits = value;
  }

  int getMinKeyBits() {
    return minKeyBits;
  }

  void setEnabledProtocols(int value) {
    enabledProtocolMask = value;
  }

  int getEnabledProtocols() {
    return enabledProtocolMask;
  }

  /**
   * Splits the normalized text on ';' and trims each entry; text with no entries yields an empty
   * array, which getEnabledCipherSuites returns unchanged.
   */
  void setEnabledCipherFilters(String filterSet) {
    Vector array = new Vector();

    StringTokenizer st = new StringTokenizer(StringUtil.normalize(filterSet), ";");

    while (st.hasMoreTokens()) {
      array.addElement(st.nextToken().trim());
    }

    enabledCipherFilters = (String[]) array.toArray(new String[array.size()]);
  }

  String getEnabledCipherFilterText() {
    StringBuffer s = new StringBuffer();

    for (int i = 0; i < enabledCipherFilters.length; i++) {
      s.append(enabledCipherFilters[i]);

      if (i < enabledCipherFilters.length - 1) {
        s.append("; ");
      }
    }

    return s.toString();
  }

  public Hashtable getSessionCache() {
    return sessionCache;
  }

  /**
   * secure true puts the socket in client mode; otherwise it acts as a server and checkClientAuth
   * decides whether client authentication is required. The reserved values only go to onConnect.
   * If an error is stored after applyCipherSuites, the socket is returned without a handshake.
   */
  Socket connectSocket(Socket socket, String host, boolean secure, boolean blocking, boolean checkClientAuth, boolean reserved1, Object reserved2, boolean reserved3) throws ProtocolException {
    this.socket = socket;

    onConnect(socket, host, reserved1, reserved2, reserved3);

    applyCipherSuites(secure);

    if (getError() != null) {
      return sslSocket;
    }

    if (!secure) {
      sslSocket.setNeedClientAuth(checkClientAuth);
    }

    performHandshake(blocking);

    return sslSocket;
  }

  /**
   * wasFired is a one-element array shared with performHandshake: the first call sets it and later
   * calls return at once. Callers must hold syncObject, since the method ends with notifyAll.
   */
  private void finishHandshake(ProtocolException exc, boolean[] wasFired) {
    if (wasFired[0]) {
      return;
    }

    String cipherName = null;

    wasFired[0] = true;

    if (exc == null) {
      SSLSession session = sslSocket == null ? null : sslSocket.getSession();

      logMessage("Ending handshake sequence. Negotiated SSL parameters: " + (session == null ? null : session.getCipherSuite()));
      logMessage("Selected TLS Version: " + (session != null ? (session.getProtocol()) : (cipherName)));

      // Failures while describing the negotiated session are ignored.
      try {
        // If session is null, session.getCipherSuite() throws here, and both the description and
        // the cache update are skipped.
        CipherSuiteComparator suiteObj = CipherSuiteComparator.resolve(CipherSuiteComparator.lookup(session.getCipherSuite(), CipherSuiteComparator.SUITE_TABLE), CipherSuiteComparator.KEY_EXCHANGE_TABLE);

        String description = session != null ? "Negotiated SSL parameters: Protocol: " + session.getProtocol() : "Negotiated SSL parameters: Protocol: ";

        description += " Cipher: " + suiteObj.getCipherName();

        // Cipher strength is getKeySize() times 8, e.g. 16 gives 128, while the key-exchange
        // strength below uses the raw value.
        description += " Cipher strength: " + suiteObj.getKeySize() * 8;

        if (!suiteObj.omitsHash()) {
          description += " Hash: " + suiteObj.getHashName();
          description += " Hash Strength: " + StringUtil.formatNumber((long) suiteObj.getHashSize(), 4);
        }

        description += " Key exchange: " + suiteObj.getKeyExchangeName();
        description += " Key exchange strength: " + suiteObj.getKeySize();

        NetworkUtils.mapPut(sessionCache, "SSLNegotiatedVersion", session == null ? "" : session.getProtocol());

        NetworkUtils.mapPut(sessionCache, "SSLNegotiatedCipher", suiteObj.getCipherName());

        NetworkUtils.mapPut(sessionCache, "SSLNegotiatedCipherSuite", suiteObj.getSuiteName());

        NetworkUtils.mapPut(sessionCache, "SSLNegotiatedKeySize", "" + suiteObj.getKeySize() * 8);

        NetworkUtils.mapPut(sessionCache, "SSLNegotiatedKeyExchange", suiteObj.getKeyExchangeName());

        NetworkUtils.mapPut(sessionCache, "SSLNegotiatedKeyExchangeSize", "" + suiteObj.getKeySize());

        logMessage(description);
      }
      catch (Exception e) {
      }
    }
    else {
      logMessage("Handshake failed. " + exc.getMessage());

      // The failure is recorded on this object and on the parent connection, and
      // throwPendingError2 later throws the local copy.
      setError(exc);

      parentConnection.setError(exc);
    }

    onHandshakeComplete(exc, socket, sslSocket);

    syncObject.notifyAll();
  }

  void performHandshake(boolean blocking) throws ProtocolException {
    // A one-element array, so the anonymous thread and the wait loop below share the fired flag.
    boolean[] wait = { false };

    logMessage("Starting handshake sequence.");

    // With a parent connection, the handshake runs on a new thread and the caller may return at
    // once or wait below. Without one, it runs inline on the caller's thread.
    if (parentConnection != null) {
      new Thread() {
        @Override
        public void run() {
          try {
            sslSocket.startHandshake();

            synchronized (syncObject) {
              finishHandshake(null, wait);
            }
          }
          catch (java.io.IOException e1) {
            synchronized (syncObject) {
              String msg = "Cannot conclude ssl handshake. Cause: " + e1.getMessage() + ".";

              ProtocolException ee = new ProtocolException(13003, msg);

              finishHandshake(ee, wait);
            }
          }
        }
      }.start();
    }
    else {
      try {
        sslSocket.startHandshake();

        synchronized (syncObject) {
          finishHandshake(null, wait);
        }
      }
      catch (java.io.IOException e) {
        synchronized (syncObject) {
          String msg = "Cannot conclude ssl handshake. Cause: " + e.getMessage() + ".";

          ProtocolException ee = new ProtocolException(13003, msg);

          finishHandshake(ee, wait);
        }
      }
    }

    // Throws an error already recorded, e.g. from a failed inline handshake.
    throwPendingError2();

    if (!blocking) {
      return;
    }

    // Blocking callers loop under syncObject until the fired flag is set, rethrowing any stored
    // error on each pass. Without a parent, each pass waits up to 100 ms, or until
    // finishHandshake's notifyAll; with a parent, each pass calls parentConnection.pause().
    synchronized (syncObject) {
      for (; ; ) {
        throwPendingError2();

        if (wait[0]) {
          break;
        }

        if (parentConnection != null) {
          parentConnection.pause();
        }
        else {
          try {
            syncObject.wait(100);
          }
          catch (InterruptedException e) {
          }
        }
      }
    }

    logMessage("Finishing handshake sequence.");
  }

  /**
   * The result is the Base64 text of the whole DER-encoded certificate.
   */
  protected String getCertificateFingerprint(X509Certificate x509) {
    try {
      // Returns "" if encoding fails.
      byte[] fp = StringUtil.base64Encode(x509.getEncoded());

      return StringUtil.toAsciiString(fp);
    }
    catch (Exception e) {
    }

    return "";
  }

  boolean isSslSocket(java.net.Socket socket) {
    return socket instanceof SSLSocket;
  }

  /**
   * This and the following hooks do nothing here; subclasses override them.
   */
  void onReset() {
  }

  void onHandshakeComplete(ProtocolException exc, Object rawSocket, Object sslSocket_) {
  }

  void onSessionReady(Object session) {
  }

  void onConnect(Socket socket_, String host, boolean reserved1, Object reserved2, boolean reserved3) throws ProtocolException {
  }

  void onDataIn(byte[] data, String host, String s, String s2, boolean[] cancelled) {
  }

  void onAfterConnect() throws ProtocolException {
  }

  void onDataOut(byte[] data, String host, String s, String s2, boolean[] cancelled) {
  }

  void onDisconnect() {
  }

  Object getSessionObject() {
    return null;
  }

  /**
   * Logging does nothing unless a subclass overrides it.
   */
  void logMessage(String message) {
  }


}
