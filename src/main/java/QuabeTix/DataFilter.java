package QuabeTix;

import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.security.KeyStore;
import java.security.Principal;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The TLS layer of a connection that does its own record processing (the path taken where the
 * platform socket API is not used). It sits between the transport and the socket: raw bytes from
 * the socket go in through receive, decrypted data leaves through the stage's read; data to send
 * goes in through send, records leave through the stage's init. The records are made and read by
 * the runtime's TLS engine (SSLEngine), driven here without a socket of its own. Settings that
 * engine has no per-connection switch for (signature algorithms, groups, extra extensions, CRL
 * checks, extra CA certificates) are held but not applied.
 */
class DataFilter {
  private static final String[] PROTOCOL_NAMES = { "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3", "SSLv3" };
  private static final int[] PROTOCOL_BITS = { 192, 768, 3072, 12288, 48 };

  ProtocolException error = null;

  private final boolean clientMode;
  private final int handshakeFlags;
  private SecureSocketClient owner;
  private TcpConnection stage;
  private SSLContext context;
  private SSLEngine engine;
  private ByteBuffer netIn = ByteBuffer.allocate(0);
  private ByteBuilder pendingPlain = new ByteBuilder();
  private ByteBuilder pendingSend = new ByteBuilder();
  private boolean handshakeDone = false;
  private boolean closed = false;
  private Hashtable properties = new Hashtable();

  private boolean allowPlatformAes = true;
  private String tls12SignatureAlgorithms = "";
  private String tls12SupportedGroups = "";
  private String tls13SignatureAlgorithms = "";
  private String tls13SupportedGroups = "";
  private String tls13KeyShareGroups = "";
  private String alpnExtension = "";
  private byte[] sslExtensions = ProviderSettings.EMPTY_BYTES;
  private boolean allowWeakDHKeys = false;
  private int bufferSize = 1024;
  private boolean logPackets = false;
  private String caCerts = "";
  private String serverCaCerts = "";
  private boolean checkCrl = false;
  private CertHandle certificate = null;
  private boolean preferClientAuth = false;
  private Object sessionId = null;
  private CertificateStore certStore = null;
  private int enabledProtocols = 4032;
  private String serverName = "";
  private boolean reuseSession = false;
  private boolean includeCertChain = true;
  private String cipherSuites = "*";
  private boolean enableRenegotiation = true;

  DataFilter(boolean clientMode, int handshakeFlags) {
    this.clientMode = clientMode;
    this.handshakeFlags = handshakeFlags;
  }

  /** A comma-separated list, trimmed and lower-cased, empty entries dropped. */
  static String normalizeTls12SignatureAlgorithms(String value) {
    return normalizeList(value);
  }

  static String normalizeTls13SignatureAlgorithms(String value) {
    return normalizeList(value);
  }

  static String normalizeGroups(String value, boolean tls13) {
    return normalizeList(value);
  }

  private static String normalizeList(String value) {
    String[] items = StringUtil.split(value == null ? "" : value, ",", true);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < items.length; i++) {
      if (items[i].length() == 0) {
        continue;
      }
      if (sb.length() > 0) {
        sb.append(',');
      }
      sb.append(items[i].toLowerCase());
    }
    return sb.toString();
  }

  void setAllowPlatformAes(boolean value) { allowPlatformAes = value; }
  void setTls12SignatureAlgorithms(String value) { tls12SignatureAlgorithms = value; }
  void setTls12SupportedGroups(String value) { tls12SupportedGroups = value; }
  void setTls13SignatureAlgorithms(String value) { tls13SignatureAlgorithms = value; }
  void setTls13SupportedGroups(String value) { tls13SupportedGroups = value; }
  void setTls13KeyShareGroups(String value) { tls13KeyShareGroups = value; }
  void setAlpnExtension(String value) { alpnExtension = StringUtil.normalize(value); }
  void setSslExtensions(byte[] value) { sslExtensions = value; }
  void setAllowWeakDHKeys(boolean value) { allowWeakDHKeys = value; }
  void setBufferSize(int value) { bufferSize = value; }
  void setLogPackets(boolean value) { logPackets = value; }
  void setOwner(SecureSocketClient value) { owner = value; }
  void setCaCerts(String value) { caCerts = value; }
  void setServerCaCerts(String value) { serverCaCerts = value; }
  void setCheckCrl(boolean value) { checkCrl = value; }
  void setCertificate(CertHandle value) { certificate = value; }
  void setPreferClientAuth(boolean value) { preferClientAuth = value; }
  void setCertStore(CertificateStore value) { certStore = value; }
  void setEnabledProtocols(int value) { enabledProtocols = value; }
  void setServerName(String value) { serverName = StringUtil.normalize(value); }
  void setReuseSession(boolean value) { reuseSession = value; }
  void setIncludeCertChain(boolean value) { includeCertChain = value; }
  void setCipherSuites(String value) { cipherSuites = value; }
  void setEnableRenegotiation(boolean value) { enableRenegotiation = value; }

  /** The session of an earlier connection; with session reuse its context is taken up again. */
  void setSessionId(Object value) { sessionId = value; }

  /** What a later connection passes to setSessionId to resume this one's session. */
  Object getSessionId() {
    return context;
  }

  /** The negotiated session's id, in hex; "" before the handshake has finished. */
  String getNegotiatedSession() {
    SSLEngine e = engine;
    if (e == null || !handshakeDone) {
      return "";
    }
    return StringUtil.bytesToHex(e.getSession().getId());
  }

  Hashtable getProperties() {
    return properties;
  }

  /** Starts the handshake on the transport; the first flight leaves at once in client mode. */
  void attach(TcpConnection stage) {
    this.stage = stage;
    try {
      if (reuseSession && sessionId instanceof SSLContext) {
        context = (SSLContext) sessionId;
      } else {
        context = SSLContext.getInstance("TLS");
        context.init(buildKeyManagers(), new TrustManager[] { new ServerCertCheck(defaultTrust()) }, null);
      }
      Socket socket = stage.getSocket();
      engine = socket != null && clientMode
          ? context.createSSLEngine(serverName, socket.getPort())
          : context.createSSLEngine();
      engine.setUseClientMode(clientMode);
      applyParameters();
      engine.beginHandshake();
      status("Starting handshake sequence.");
      pump();
    } catch (Exception ex) {
      fail(ex);
    }
  }

  private KeyManager[] buildKeyManagers() {
    if (certificate == null) {
      return null;
    }
    return new KeyManager[] { new OwnKey() };
  }

  private static X509TrustManager defaultTrust() throws Exception {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init((KeyStore) null);
    TrustManager[] managers = factory.getTrustManagers();
    for (int i = 0; i < managers.length; i++) {
      if (managers[i] instanceof X509TrustManager) {
        return (X509TrustManager) managers[i];
      }
    }
    return null;
  }

  private void applyParameters() {
    SSLParameters params = engine.getSSLParameters();
    Vector protocols = new Vector();
    String[] supported = engine.getSupportedProtocols();
    for (int i = 0; i < PROTOCOL_BITS.length; i++) {
      if ((enabledProtocols & PROTOCOL_BITS[i]) != 0) {
        for (int j = 0; j < supported.length; j++) {
          if (supported[j].equals(PROTOCOL_NAMES[i])) {
            protocols.addElement(PROTOCOL_NAMES[i]);
          }
        }
      }
    }
    if (protocols.size() == 0) {
      throw new ProtocolException(202, "The specified TLS versions are not supported in this runtime environment.");
    }
    params.setProtocols((String[]) protocols.toArray(new String[protocols.size()]));
    if (cipherSuites != null && !cipherSuites.trim().equals("*") && cipherSuites.trim().length() > 0) {
      String[] wanted = StringUtil.split(cipherSuites, ";", true);
      String[] available = engine.getSupportedCipherSuites();
      Vector suites = new Vector();
      for (int i = 0; i < wanted.length; i++) {
        for (int j = 0; j < available.length; j++) {
          if (available[j].equalsIgnoreCase(wanted[i])) {
            suites.addElement(available[j]);
          }
        }
      }
      params.setCipherSuites((String[]) suites.toArray(new String[suites.size()]));
    }
    if (clientMode && serverName.length() > 0 && !isAddress(serverName)) {
      Vector names = new Vector();
      names.addElement(new SNIHostName(serverName));
      params.setServerNames(names);
    }
    if (clientMode && serverName.length() > 0) {
      params.setEndpointIdentificationAlgorithm("HTTPS");
    }
    if (alpnExtension.length() > 0) {
      params.setApplicationProtocols(StringUtil.split(alpnExtension, ",", true));
    }
    if (!clientMode && preferClientAuth) {
      params.setWantClientAuth(true);
    }
    engine.setSSLParameters(params);
  }

  private static boolean isAddress(String host) {
    return host.indexOf(':') >= 0 || host.matches("[0-9.]+");
  }

  /** Raw bytes from the socket. */
  void receive(byte[] data, int offset, int length) {
    if (engine == null || closed) {
      return;
    }
    try {
      ByteBuffer merged = ByteBuffer.allocate(netIn.remaining() + length);
      merged.put(netIn).put(data, offset, length).flip();
      netIn = merged;
      pump();
      deliver();
    } catch (Exception ex) {
      fail(ex);
    }
  }

  /** Application data to send; records leave through the stage as they are made. */
  void send(byte[] data, int offset, int length, int acceptData) throws ProtocolException {
    if (engine == null) {
      throw error != null ? error : new ProtocolException(13001, "SSL session is not established.");
    }
    if (!handshakeDone) {
      pendingSend.appendRange2(data, offset, length);
      return;
    }
    try {
      ByteBuffer src = ByteBuffer.wrap(data, offset, length);
      while (src.hasRemaining()) {
        ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        SSLEngineResult result = engine.wrap(src, out);
        if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
          throw new ProtocolException(32000, "SSL connection closed.");
        }
        emit(out, acceptData, length - src.remaining());
        runTasks();
      }
    } catch (ProtocolException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ProtocolException(ex);
    }
  }

  /** Sends close_notify. */
  void close() {
    if (engine == null || closed) {
      return;
    }
    closed = true;
    try {
      engine.closeOutbound();
      while (!engine.isOutboundDone()) {
        ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        engine.wrap(ByteBuffer.allocate(0), out);
        if (out.position() == 0) {
          break;
        }
        emit(out, 1, 0);
      }
    } catch (Exception ignored) {
    }
  }

  /** Runs the engine as far as the bytes at hand allow. */
  private void pump() throws Exception {
    while (true) {
      SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
      if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
        runTasks();
      } else if (hs == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
        ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        SSLEngineResult result = engine.wrap(ByteBuffer.allocate(0), out);
        emit(out, 1, 0);
        if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED) {
          finished();
        }
        if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
          return;
        }
      } else {
        if (!netIn.hasRemaining()) {
          return;
        }
        ByteBuffer plain = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        SSLEngineResult result = engine.unwrap(netIn, plain);
        plain.flip();
        if (plain.hasRemaining()) {
          pendingPlain.appendRange2(plain.array(), 0, plain.remaining());
        }
        if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED) {
          finished();
        }
        if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
          return;
        }
        if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
          closed = true;
          return;
        }
      }
    }
  }

  private void runTasks() {
    Runnable task;
    while ((task = engine.getDelegatedTask()) != null) {
      task.run();
    }
  }

  private void emit(ByteBuffer out, int acceptData, int processed) throws ProtocolException {
    out.flip();
    if (out.hasRemaining()) {
      stage.init(out.array(), 0, out.remaining(), acceptData, processed);
    }
  }

  /** Hands decrypted data to the transport, as much as it takes. */
  private void deliver() throws ProtocolException {
    while (pendingPlain.length() > 0) {
      int taken = stage.read(pendingPlain.buffer(), 0, pendingPlain.length());
      if (taken <= 0) {
        return;
      }
      pendingPlain.remove(0, taken);
    }
  }

  private void finished() throws Exception {
    if (handshakeDone) {
      return;
    }
    handshakeDone = true;
    SSLSession session = engine.getSession();
    CipherSuiteComparator suite = CipherSuiteComparator.resolve(
        CipherSuiteComparator.lookup(session.getCipherSuite(), CipherSuiteComparator.SUITE_TABLE),
        CipherSuiteComparator.KEY_EXCHANGE_TABLE);
    properties.put("SSLNegotiatedVersion", session.getProtocol());
    properties.put("SSLNegotiatedCipher", suite.getCipherName());
    properties.put("SSLNegotiatedCipherSuite", suite.getSuiteName());
    properties.put("SSLNegotiatedKeySize", "" + suite.getKeySize() * 8);
    properties.put("SSLNegotiatedKeyExchange", suite.getKeyExchangeName());
    properties.put("SSLNegotiatedKeyExchangeSize", "" + suite.getKeySize());
    status("Negotiated SSL parameters: Protocol: " + session.getProtocol() + " Cipher suite: " + session.getCipherSuite());
    // The handshake thread stops; the reader takes the socket over.
    stage.reset();
    if (owner != null) {
      owner.onSslHandshake(null);
    }
    if (pendingSend.length() > 0) {
      byte[] queued = pendingSend.toArray();
      pendingSend.reset();
      send(queued, 0, queued.length, 1);
    }
  }

  private void fail(Exception ex) {
    ProtocolException failure = ex instanceof ProtocolException ? (ProtocolException) ex
        : new ProtocolException(ex, 32000, "SSL handshake failed: " + ProtocolException.describe(ex));
    if (error != null) {
      return;
    }
    error = failure;
    closed = true;
    if (stage != null) {
      stage.reset();
      // A failed handshake ends the connection: its socket is closed here, since the transport's
      // teardown only drops it.
      try {
        stage.getSocket().close();
      } catch (Exception ignored) {
      }
    }
    if (owner != null) {
      owner.onSslHandshake(failure);
    }
  }

  private void status(String message) {
    if (owner != null) {
      owner.fireSSLStatus(message);
    }
  }

  /**
   * The runtime's verdict on the server's chain, then the owner's: an accepted certificate or the
   * user's answer in the server-authentication event decides.
   */
  class ServerCertCheck extends X509ExtendedTrustManager {
    private final X509TrustManager system;

    ServerCertCheck(X509TrustManager system) {
      this.system = system;
    }

    private void check(X509Certificate[] chain, String authType, boolean server) throws CertificateException {
      CertificateException error = null;
      String status;
      try {
        if (system == null) {
          throw new CertificateException("No system trust store.");
        }
        if (server && engine != null && system instanceof X509ExtendedTrustManager) {
          ((X509ExtendedTrustManager) system).checkServerTrusted(chain, authType, engine);
        } else if (server) {
          system.checkServerTrusted(chain, authType);
        } else {
          system.checkClientTrusted(chain, authType);
        }
        status = "Certificate is trusted by the system";
      } catch (CertificateException e) {
        error = e;
        status = "Certificate is not trusted by the system because \"" + e.getMessage() + "\"";
      }
      boolean[] accept = { error == null };
      if (owner != null && chain != null && chain.length > 0) {
        X509Certificate leaf = chain[0];
        owner.fireSSLServerAuthentication(leaf.getEncoded(), leaf.getSubjectX500Principal().toString(),
            leaf.getIssuerX500Principal().toString(), status, accept);
      }
      if (!accept[0]) {
        throw error != null ? error : new CertificateException("Server not trusted by the user");
      }
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      check(chain, authType, true);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      check(chain, authType, false);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
      check(chain, authType, true);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine e) throws CertificateException {
      check(chain, authType, true);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
      check(chain, authType, false);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine e) throws CertificateException {
      check(chain, authType, false);
    }

    public X509Certificate[] getAcceptedIssuers() {
      return system != null ? system.getAcceptedIssuers() : new X509Certificate[0];
    }
  }

  /** This side's certificate and key, as setCertificate gave them. */
  class OwnKey extends X509ExtendedKeyManager {
    private static final String ALIAS = "cert";

    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
      return ALIAS;
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      return ALIAS;
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine e) {
      return ALIAS;
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine e) {
      return ALIAS;
    }

    public X509Certificate[] getCertificateChain(String alias) {
      Certificate[] chain = certificate.getChain();
      int count = chain == null ? 0 : includeCertChain ? chain.length : Math.min(1, chain.length);
      X509Certificate[] result = new X509Certificate[count];
      for (int i = 0; i < count; i++) {
        result[i] = (X509Certificate) chain[i];
      }
      return result;
    }

    public PrivateKey getPrivateKey(String alias) {
      return certificate.getPrivateKey();
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
      return new String[] { ALIAS };
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
      return new String[] { ALIAS };
    }
  }
}
