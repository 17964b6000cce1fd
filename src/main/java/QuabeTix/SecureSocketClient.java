package QuabeTix;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

public class SecureSocketClient extends ProtocolSettings implements SslEventListener {
	/**
	 * Indexed by the SOCKS5 reply code in handleSocksReply. Code 0 means success and is never
	 * looked up, so slot 0 stays empty. A code above 8, or a byte of 0x80 or more (which reads as
	 * a negative index), raises ArrayIndexOutOfBoundsException, and the code is then reported as
	 * "Unassigned".
	 */
	private static final String[] socksReplyMessages = {
		"",
			"General SOCKS server failure.",
			"Connection not allowed by ruleset.",
			"Network unreachable.",
			"Host unreachable.",
			"Connection refused.",
			"TTL expired.",
			"Command not supported.",
			"Address type not supported."
	};
	/**
	 * Indexed by the SOCKS4 reply code minus 90 in handleSocks4Reply. For example, reply 92
	 * selects slot 2. Code 90 is success, so slot 0 stays empty, and any code that falls outside
	 * 90 to 93 is reported as "<not known>".
	 */
	private static final String[] identdErrorMessages = {
		"",
			"Request rejected or failed.",
			"Request rejected because SOCKS server cannot connect to identd on the client.",
			"Request rejected because the client program and identd report different user-ids."
	};
	/**
	 * Applied to the transport's line mode at once only while connected. Otherwise
	 * applySocketOptions applies it when the connection completes.
	 */
	private boolean singleLineMode;
	// 0 = unconnected, 1 = connecting, 2 = connected, 3 = disconnecting
	private int connectionState = 0;
	/**
	 * Current step of the proxy handshake. Each handler reads it differently; see the stage
	 * comments above handleDigestProxyReply, handleNtlmProxyReply and handleSocksReply.
	 * openConnection resets it to 0 at each connect.
	 */
	private int firewallStage = 0;
	/**
	 * Set to 1 when openConnection blocks until the state changes and to 2 when it returns at
	 * once. The failure paths in onSocketConnected and onDataReceived put connectionState back to
	 * 0 only in phase 1, where a caller is waiting.
	 */
	private int connectPhase = 0;
	/**
	 * The receive state the caller wants. It reaches the transport only while connected, and
	 * finishConnect applies it after connect. waitForPendingData polls until this turns false,
	 * which happens when a response has completed.
	 */
	private boolean readEnabled = true;
	private byte[] eol = EMPTY_BYTES;
	private int maxLineLength = 2048;
	private int remotePort = 0;
	private String remoteHost = "";
	/**
	 * Besides the configured values, the SOCKS5 BIND reply fills these with the address the proxy
	 * bound. getLocalHost and getLocalPort return them only while connected and only when they are
	 * non-empty or non-zero.
	 */
	protected int localPort = 0;
	protected String localHost = "";
	protected boolean readyToSend = false;
	/**
	 * Collects the address text across the two parts of a SOCKS5 reply. null means no address is
	 * collected (plain CONNECT), and parseSocks5Address then only completes the tunnel.
	 */
	private String pendingSocksAddress = "";
	protected TcpConnection transport = null;
	protected String domain = "";
	private NtlmAuthenticator ntlmAuth = null;
	private boolean noLMResponseNtlmV1 = true;
	protected boolean useSystemSspi = false;
	protected boolean extendedProtection = false;
	protected int defaultSslMode = 0;
	private String kerberosSpn = "";
	protected FirewallSettings firewallSettings = new FirewallSettings();
	/**
	 * Extra bytes written into every CONNECT request after its headers. setFirewallDataRange and
	 * setFirewallData replace it only while closed or disconnecting.
	 */
	private byte[] firewallData = EMPTY_BYTES;
	/**
	 * The transport's line mode and delimiter, saved in onSocketConnected before the proxy
	 * handshake changes them. The HTTP-based handlers restore them once the tunnel is up.
	 */
	private boolean savedLineMode = false;
	private byte[] savedDelimiter = EMPTY_BYTES;
	private DigestAuthenticator digestAuth = new DigestAuthenticator();
	private String proxyExceptions = "";
	/**
	 * Shared by the HTTP-based proxy handlers, which use it to collect one reply line, and by
	 * readDelimitedResponse, which uses it to collect the awaited response. The two never overlap
	 * because the proxy handlers run only before the state becomes connected.
	 */
	private ByteBuilder inputBuffer = new ByteBuilder();
	/**
	 * Holds the CONNECT status line for the basic HTTP tunnel, or the Base64 challenge token for
	 * NTLM and Negotiate. onSocketConnected clears it before each handshake.
	 */
	private ByteBuilder headerBuffer = new ByteBuilder();
	/**
	 * Body tracking for proxy replies. It holds the Content-Length or current chunk size, the
	 * bytes counted so far, and whether Transfer-Encoding is chunked.
	 */
	private int contentLength = 0;
	private int bytesReceived = 0;
	private boolean chunked = false;
	/**
	 * Set to null while the status line of a basic HTTP CONNECT reply is still being collected.
	 * Once processProxyReply has seen the end of that line, it holds the line without its trailing
	 * CR.
	 */
	private byte[] firewallResponse = EMPTY_BYTES;
	private boolean firewallListener = false;
	/**
	 * Queue that carries events raised on other threads to the master thread. processDelay blocks
	 * the raising thread until the queue reports idle.
	 */
	private PendingOperation pendingOperation = null;
	private boolean fireStatusFromMainThread = false;
	private OutputStream outputStream = null;
	protected boolean closeStreamAfterTransfer = true;
	private boolean autoStop = true;
	private boolean fileMode = false;
	private boolean notifyOnEvents = false;
	private boolean allowNoCloseNotify = false;
	/**
	 * Bytes sent so far by sendFile. getAvailableBytes reports this value instead of pending input
	 * while fileMode is set.
	 */
	private int fileByteCount = 0;
	/**
	 * When positive, it replaces timeoutValue while openConnection connects. finishConnect also
	 * uses it as the TLS handshake wait in seconds.
	 */
	private int connectionTimeout = 0;
	private SslConnectionBase sslProvider = null;
	private Object sslTrustObject = null;
	private Object sslSessionObject = null;
	private boolean hasSslTrustObject = false;
	/**
	 * "*" keeps every suite. Other text is a semicolon-separated list that only the internal
	 * engine stores here and that validateCipherSuites checks at handshake time.
	 */
	public String sslCipherSuites = "*";
	/**
	 * Used only by the internal engine. The platform provider keeps its own value, which
	 * getSslEnabledProtocols reads back.
	 */
	public int sslEnabledProtocols = 4032;
	public int sslBufferSize = 1024;
	private CertHandle receivedCertificate = null;
	private CertificateStore certStore = null;
	private Object userObject = null;
	private String tls12SignatureAlgorithms = "sha512-ecdsa,sha512-rsa,sha512-dsa,sha384-ecdsa,sha384-rsa,sha384-dsa,sha256-ecdsa,sha256-rsa,sha256-dsa,sha224-ecdsa,sha224-rsa,sha224-dsa,sha1-ecdsa,sha1-rsa,sha1-dsa";
	private String tls12SupportedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
	private String alpnExtension = "";
	private String negotiatedSession = "";
	private String caCerts = "";
	private String serverCaCerts = "";
	private boolean allowWeakDHKeys = false;
	private boolean logSslPackets = false;
	private boolean checkCrl = false;
	private byte[] sslExtensions = ProviderSettings.EMPTY_BYTES;
	private String tls13SignatureAlgorithms = "rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512,ed25519,ed448";
	private String tls13SupportedGroups = "ecdhe_x25519,ecdhe_x448,ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";
	private String tls13KeyShareGroups = "ecdhe_x25519,ecdhe_secp256r1,ecdhe_secp384r1,ffdhe_2048,ffdhe_3072";
	public String certSubject = "*";
	private CertHandle acceptServerCert = null;
	protected CertHandle trustedServerCertificate = null;
	protected CertHandle sslCertificate = null;
	/**
	 * Reaches 3 once a handshake has finished or failed, which ends the waits in establishSsl and
	 * makes isSslSocketReady true. Values 1 and 2 drive the two steps of explicit mode in
	 * finishConnect. resetWaiter, onDisconnected and restoreSocketAfterSsl put it back to 0.
	 */
	protected int sslState = 0;
	/**
	 * 3 means SSL is off, as isSslEnabled shows. updateSslAuthMode turns 0 into 1 at each connect,
	 * and setSslMode refuses changes while connecting or connected.
	 */
	private int sslMode = 3;
	/**
	 * Derived from sslMode on each connect. finishConnect treats 1 as implicit TLS, 2 as explicit
	 * TLS, and any other value as a plain connection.
	 */
	protected int sslAuthMode = 3;
	private boolean sslClientMode = true;
	private boolean useDefaultCredentials = false;
	private boolean reuseSslSession = false;
	/**
	 * One value per engine. includeCertChain is read and written when the internal engine is in
	 * use, and includeCertChainSet when the platform provider is in use. copySslSettingsFrom
	 * copies both.
	 */
	private boolean includeCertChain = true;
	private boolean includeCertChainSet = false;
	private boolean acceptAnyServerCert = false;
	private boolean sslEnableRenegotiation = true;
	private SslEventListener sslEventTarget = null;
	private boolean allowPlatformAes = true;
	private ServerAuthHandler sslStatusListener = null;
	/**
	 * null while readDelimitedResponse is waiting. onDataReceived fills it when a line ends or
	 * enough bytes have arrived, and that ends the wait loop.
	 */
	protected String responseText = "";
	private String responseEncoding = null;
	private ConnectionListener3 connectionListener = null;
	protected boolean sslSystemPrompt = true;
	protected boolean raiseProxyReadErrors = true;
	private boolean ntlmV2 = false;
	private boolean maskSensitive = false;
	/**
	 * When on, received arrays are consumed only up to reducedMemoryLength. processInput sets that
	 * length to the size of the last block it dispatched.
	 */
	public boolean reduceMemoryAllocation = false;
	public int reducedMemoryLength = 0;
	protected String kerberosModuleOptions = "";
	protected String kerberosRealm = "";
	protected boolean autoSetKerberosProps = false;
	protected String kerberosKdc = "";
	/**
	 * When positive, a pending read completes as soon as the buffer holds this many bytes, even
	 * without an end of line. 0 means only an end of line completes it.
	 */
	private int expectedResponseLength = 0;
	/**
	 * When positive, data is handed to DataIn in blocks of exactly this size. 0 passes each
	 * received piece through processInput unchanged.
	 */
	private int fixedBlockSize = 0;
	private ByteBuilder dataBuffer = new ByteBuilder();
	/**
	 * True while processInput is dispatching, so that a setFixedBlockSize call made from a DataIn
	 * handler does not start a second dispatch on the same buffer.
	 */
	private boolean dispatching = false;
	private String httpErrorEncoding = "UTF8";
	/**
	 * A list of CA bundle file paths separated by semicolons. It can be replaced through the
	 * CACertFilePaths setting.
	 */
	private String caBundlePaths = "/etc/ssl/ca-bundle.pem;/etc/pki/tls/certs/ca-bundle.crt;/etc/ssl/certs/ca-certificates.crt;/etc/pki/tls/cacert.pem";
	private boolean sslValidationDisabled = false;
	
	/**
	 * Restores most configuration and session fields to their declared defaults, including the
	 * inherited poll interval and start time. The transport, pendingOperation and event listeners
	 * stay in place. firewallSettings, digestAuth and the byte buffers are replaced with new
	 * instances, so references to the old ones held elsewhere no longer affect this client.
	 */
	protected void resetFields() {
		connectionState = 0;
		firewallStage = 0;
		connectPhase = 0;
		readEnabled = true;
		eol = EMPTY_BYTES;
		maxLineLength = 2048;
		singleLineMode = false;
		remotePort = 0;
		remoteHost = "";
		localPort = 0;
		localHost = "";
		readyToSend = false;
		pendingSocksAddress = "";
		savedLineMode = false;
		domain = "";
		ntlmAuth = null;
		noLMResponseNtlmV1 = true;
		useSystemSspi = false;
		extendedProtection = false;
		defaultSslMode = 0;
		kerberosSpn = "";
		firewallSettings = new FirewallSettings();
		firewallData = EMPTY_BYTES;
		savedDelimiter = EMPTY_BYTES;
		digestAuth = new DigestAuthenticator();
		proxyExceptions = "";
		inputBuffer = new ByteBuilder();
		headerBuffer = new ByteBuilder();
		contentLength = 0;
		bytesReceived = 0;
		chunked = false;
		firewallResponse = EMPTY_BYTES;
		firewallListener = false;
		fireStatusFromMainThread = false;
		outputStream = null;
		closeStreamAfterTransfer = true;
		autoStop = true;
		allowNoCloseNotify = false;
		notifyOnEvents = false;
		fileMode = false;
		fileByteCount = 0;
		connectionTimeout = 0;
		pollInterval = 0;
		pollStartTime = 0L;
		sslProvider = null;
		sslTrustObject = null;
		sslSessionObject = null;
		sslCipherSuites = "*";
		sslEnabledProtocols = 4032;
		sslBufferSize = 1024;
		receivedCertificate = null;
		certStore = null;
		userObject = null;
		tls12SignatureAlgorithms = "sha512-ecdsa,sha512-rsa,sha512-dsa,sha384-ecdsa,sha384-rsa,sha384-dsa,sha256-ecdsa,sha256-rsa,sha256-dsa,sha224-ecdsa,sha224-rsa,sha224-dsa,sha1-ecdsa,sha1-rsa,sha1-dsa";
		tls12SupportedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
		alpnExtension = "";
		negotiatedSession = "";
		caCerts = "";
		serverCaCerts = "";
		allowWeakDHKeys = false;
		logSslPackets = false;
		tls13SignatureAlgorithms = "rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512,ed25519,ed448";
		tls13SupportedGroups = "ecdhe_x25519,ecdhe_x448,ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";
		tls13KeyShareGroups = "ecdhe_x25519,ecdhe_secp256r1,ecdhe_secp384r1,ffdhe_2048,ffdhe_3072";
		certSubject = "*";
		acceptServerCert = null;
		trustedServerCertificate = null;
		sslCertificate = null;
		sslMode = 3;
		sslAuthMode = 3;
		sslState = 0;
		sslClientMode = true;
		useDefaultCredentials = false;
		reuseSslSession = false;
		includeCertChainSet = false;
		includeCertChain = true;
		acceptAnyServerCert = false;
		sslEnableRenegotiation = true;
		allowPlatformAes = true;
		sslStatusListener = null;
		responseText = "";
		responseEncoding = null;
		sslSystemPrompt = true;
		raiseProxyReadErrors = true;
		ntlmV2 = false;
		kerberosModuleOptions = "";
		kerberosRealm = "";
		autoSetKerberosProps = false;
		kerberosKdc = "";
		expectedResponseLength = 0;
		fixedBlockSize = 0;
		dataBuffer = new ByteBuilder();
		httpErrorEncoding = "UTF8";
		caBundlePaths = "/etc/ssl/ca-bundle.pem;/etc/pki/tls/certs/ca-bundle.crt;/etc/ssl/certs/ca-certificates.crt;/etc/pki/tls/cacert.pem";
		sslValidationDisabled = false;
	}

	public void reset() {
		resetFields();
	}

	/**
	 * Stores the event targets, creates the queue for events from other threads, and wraps the
	 * given socket, which may be null, in a transport whose callbacks are routed back into this
	 * object. When a socket is given, the remote host and port are read from it, so getRemoteHost
	 * works for connections that were accepted elsewhere.
	 */
	public SecureSocketClient(Object eventObject, Socket socket, Object owner) {
		super(owner);

		setEventTargets(eventObject);
		sslMode = 3;
		pendingOperation = new PendingOperation(this);
		// Each transport callback forwards to the matching handler here. onException with a null
		// error means the socket connected: the socket is first reported through onSocketAttached,
		// and then onSocketConnected starts the proxy or TLS steps. A non-null error goes straight
		// to onSocketConnected as a connect failure.
		transport = new TcpConnection(this, socket, owner) {

			@Override
			public void onException(ProtocolException error) {
				if (error == null) {
					onSocketAttached(transport.getSocket());
				}
				onSocketConnected(error);
			}
			
			@Override
			public void onFailure(ProtocolException error) {
				onDisconnected(error);
			}
			
			@Override
			public void onLine(byte[] line, boolean eol) {
				onDataReceived(line, eol);
			}
			
			@Override
			public void onError(ProtocolException error) {
				SecureSocketClient.this.onTransportError(error);
			}
			
			@Override
			public void onStart() {
				onReadyToSend();
			}
			
			@Override
			public void onReady() {
				clearReadyToSend();
			}
			
			@Override
			public void onData(int count, byte[] data) {
				SecureSocketClient.this.onData(count, data);
			}
			
		};
		if (socket != null) {
			this.remoteHost = NetworkUtils.getRemoteAddress(socket);
			this.remotePort = NetworkUtils.getRemotePort(socket);
		}
	}

	public SecureSocketClient(Object eventObject, Object owner) {
		this(eventObject, null, owner);
	}

	@Override
	public void setSyncObject(Object value) {
		super.setSyncObject(value);
		// The transport takes the same lock object, so that its callbacks and this class's
		// synchronized blocks exclude each other.
		if (transport != null) {
			transport.setSyncObject(value);
		}
	}

	/**
	 * A single object may implement both listener interfaces. An object that implements neither
	 * leaves the current targets unchanged.
	 */
	public void setEventTargets(Object target) {
		if (target instanceof ConnectionListener3) {
			connectionListener = (ConnectionListener3)target;
		}
		if (target instanceof SslEventListener) {
			sslEventTarget = (SslEventListener)target;
		}
	}

	@Override
	public void onFinished(boolean popCall) {
		if (popCall && !finished) {
			try {
				openConnection(false, false);
			} catch (Exception ignored) {
			} 
			pendingOperation = null;
		}
		if (transport != null) {
			transport.close(false, false);
		}
		super.onFinished(popCall);
	}

	public void setSslValidationDisabled(boolean value) {
		sslValidationDisabled = value;
	}

	public boolean isSslValidationDisabled() {
		return sslValidationDisabled;
	}

	public void setAutoStop(boolean value) {
		autoStop = value;
	}

	public void setNegotiatedSession(String value) {
		negotiatedSession = value;
	}

	public String getNegotiatedSession() {
		return negotiatedSession;
	}

	public boolean isLogSslPackets() {
		return logSslPackets;
	}

	public void setLogSslPackets(boolean value) {
		logSslPackets = value;
	}

	/**
	 * ntlmAuth exists only after buildNtlmAuthHeader has run once, so this must not be called
	 * before the first NTLM or Negotiate CONNECT.
	 */
	public String getNtlmLog() {
		return ntlmAuth.getLog();
	}

	@Override
	protected String processConfigProperty(ConfigEntry setting) throws ProtocolException {
		if (setting.matchesName("Domain")) {
			if (setting.isNameOnly()) {
				return domain;
			} else {
				domain = setting.getRawValue();
			}
		}
		else if (setting.matchesName("ShareLocalPort")) {
			if (setting.isNameOnly()) {
				return "" + transport.isReuseAddress();
			} else {
				transport.setReuseAddress(setting.getBoolean());
			}
		}
		else if (setting.matchesName("LocalHost")) {
			if (setting.isNameOnly()) {
				return getLocalHost();
			} else {
				setLocalHost(setting.getValue());
			}
		}
		else if (setting.matchesName("LocalPort")) {
			if (setting.isNameOnly()) {
				return "" + getLocalPort();
			} else {
				setLocalPort(setting.getInteger());
			}
		}
		else if (setting.matchesName("FirewallData")) {
			if (setting.isNameOnly()) {
				return StringUtil.bytesToString(getFirewallData());
			} else {
				setFirewallData(StringUtil.toBytes(setting.getRawValue()));
			}
		}
		else if (setting.matchesName("FirewallListener")) {
			if (setting.isNameOnly()) {
				return "" + isFirewallListener();
			} else {
				setFirewallListener(setting.getBoolean());
			}
		}
		else if (setting.matchesName("SingleLineMode")) {
			if (setting.isNameOnly()) {
				return "" + isSingleLineMode();
			} else {
				setSingleLineMode(setting.getBoolean());
			}
		}
		else if (setting.matchesName("TcpNoDelay")) {
			if (setting.isNameOnly()) {
				return "" + isTcpNoDelay();
			} else {
				setTcpNoDelay(setting.getBoolean());
			}
		}
		else if (setting.matchesName("InBufferSize")) {
			if (setting.isNameOnly()) {
				return "" + getInBufferSize();
			} else {
				setInBufferSize(setting.getInteger());
			}
		}
		else if (setting.matchesName("OutBufferSize")) {
			if (setting.isNameOnly()) {
				return "" + getOutBufferSize();
			} else {
				setOutBufferSize(setting.getInteger());
			}
		}
		else if (setting.matchesName("MaxLineLength")) {
			if (setting.isNameOnly()) {
				return "" + getMaxLineLength();
			} else {
				setMaxLineLength(setting.getInteger());
			}
		}
		else if (setting.matchesName("UseHTTPPolicyFileMethod")) {
			if (setting.isNameOnly()) {
				return "" + isHttpPolicyFileMethod();
			} else {
				setKeepAliveEnabled(setting.getBoolean());
			}
		}
		else if (setting.matchesName("hf13FireConnectionStatusFromMainThread") || setting.matchesName("SynchronizeConnectionStatusEvent")) {
			if (setting.isNameOnly()) {
				return "" + fireStatusFromMainThread;
			} else {
				fireStatusFromMainThread = setting.getBoolean();
			}
		}
		else if (setting.matchesName("HF12FireFromMasterThread")) {
			if (setting.isNameOnly()) {
				return "" + isUseMasterThread();
			} else {
				setUseMasterThread(setting.getBoolean());
			}
		}
		else if (setting.matchesName("UseIPv6")) {
			if (setting.isNameOnly()) {
				return "" + isUseIpv6();
			} else {
				// The value "2" goes through setIpVersion, which enables IPv6 for any non-zero
				// number. Every other value is read as a boolean.
				if (setting.getValue().trim().equals("2")) {
					setIpVersion(setting.getInteger());
				} else {
					setUseIpv6(setting.getBoolean());
				}
			}
		}
		else if (setting.matchesName("MaxTransferRate")) {
			if (setting.isNameOnly()) {
				return "" + getMaxTransferRate();
			} else {
				setMaxTransferRate(setting.getLong());
			}
		}
		else if (setting.matchesName("RaiseProxyReadErrors")) {
			if (setting.isNameOnly()) {
				return "" + raiseProxyReadErrors;
			} else {
				raiseProxyReadErrors = setting.getBoolean();
			}
		}
		else if (setting.matchesName("TLS12SignatureAlgorithms")) {
			if (setting.isNameOnly()) {
				return tls12SignatureAlgorithms;
			} else {
				// The list is normalized before it is stored, so a later query returns the
				// normalized form rather than the text that was set. The TLS 1.3 and group
				// settings below work the same way.
				tls12SignatureAlgorithms = DataFilter.normalizeTls12SignatureAlgorithms(setting.getValue());
			}
		}
		else if (setting.matchesName("ALPNExtension")) {
			if (setting.isNameOnly()) {
				return alpnExtension;
			} else {
				alpnExtension = setting.getValue();
			}
		}
		else if (setting.matchesName("SSLExtensions")) {
			if (setting.isNameOnly()) {
				return "" + StringUtil.bytesToHex(sslExtensions);
			} else {
				// Extensions are exchanged as hexadecimal text and stored as raw bytes.
				sslExtensions = StringUtil.hexToBytes(setting.getValue());
			}
		}
		else if (setting.matchesName("AllowWeakDHKeys")) {
			if (setting.isNameOnly()) {
				return "" + allowWeakDHKeys;
			} else {
				allowWeakDHKeys = setting.getBoolean();
			}
		}
		else if (setting.matchesName("SSLIncludeCertChain")) {
			if (setting.isNameOnly()) {
				return "" + isSslIncludeCertChain();
			} else {
				setSslIncludeCertChain(setting.getBoolean());
			}
		}
		else if (setting.matchesName("SSLProtocol") || setting.matchesName("SSLContextProtocol")) {
			if (setting.isNameOnly()) {
				return getSslProtocol();
			} else {
				setSslProtocol(setting.getRawValue());
			}
		}
		else if (setting.matchesName("SSLPreferPFSCipherSuites")) {
			if (setting.isNameOnly()) {
				return "" + isSslPreferPfs();
			} else {
				setSslPreferPfs(setting.getBoolean());
			}
		}
		else if (setting.matchesName("SSLPreferEnabledCipherSuites")) {
			if (setting.isNameOnly()) {
				return "" + isSslPreferEnabled();
			} else {
				setSslPreferEnabled(setting.getBoolean());
			}
		}
		else if (setting.matchesName("SSLEnabledCipherSuites")) {
			if (setting.isNameOnly()) {
				return getSslEnabledCipherSuites();
			} else {
				setSslEnabledCipherSuites(setting.getRawValue());
			}
		}
		else if (setting.matchesName("ReuseSSLSession")) {
			if (setting.isNameOnly()) {
				return "" + isReuseSslSession();
			} else {
				setReuseSslSession(setting.getBoolean());
			}
		}
		else if (setting.matchesName("SSLProvider")) {
			if (setting.isNameOnly()) {
				return "" + getSslProvider();
			} else {
				setSslProvider(setting.getValue());
			}
		}
		else if (setting.matchesName("SSLCipherStrength")) {
			if (setting.isNameOnly()) {
				return "" + getSslCipherStrength();
			} else {
				setSslCipherStrength(setting.getInteger());
			}
		}
		else if (setting.matchesName("SSLEnabledProtocols")) {
			if (setting.isNameOnly()) {
				return "" + getSslEnabledProtocols();
			} else {
				setSslEnabledProtocols(setting.getInteger());
			}
		}
		else if (setting.matchesName("SSLClientMode")) {
			if (setting.isNameOnly()) {
				return "" + isSslClientMode();
			} else {
				setSslClientMode(setting.getBoolean());
			}
		}
		else if (setting.matchesName("UseDefaultCredentials")) {
			if (setting.isNameOnly()) {
				return "" + isUseDefaultCredentials();
			} else {
				setUseDefaultCredentials(setting.getBoolean());
			}
		}
		else if (setting.matchesName("AcceptAnyServerCert")) {
			if (setting.isNameOnly()) {
				return "" + isAcceptAnyServerCert();
			} else {
				setAcceptAnyServerCert(setting.getBoolean());
			}
		}
		else if (setting.matchesName("SSLEnableRenegotiation")) {
			if (setting.isNameOnly()) {
				return "" + isSslEnableRenegotiation();
			} else {
				setSslEnableRenegotiation(setting.getBoolean());
			}
		}
		else if (setting.matchesName("ExtendedProtection")) {
			if (setting.isNameOnly()) {
				return "" + extendedProtection;
			} else {
				extendedProtection = setting.getBoolean();
			}
		}
		else if (setting.matchesName("FirewallAutoDetect")) {
			// setFirewallSettings(null) can clear firewallSettings, so each proxy setting
			// recreates a default instance before it reads or writes.
			if (firewallSettings == null) {
				firewallSettings = new FirewallSettings();
			}
			if (setting.isNameOnly()) {
				return "" + firewallSettings.isAutoDetect();
			} else {
				firewallSettings.setAutoDetect(setting.getBoolean());
			}
		}
		else if (setting.matchesName("FirewallType")) {
			if (firewallSettings == null) {
				firewallSettings = new FirewallSettings();
			}
			if (setting.isNameOnly()) {
				return "" + firewallSettings.getType();
			} else {
				firewallSettings.setType(setting.getInteger());
			}
		}
		else if (setting.matchesName("FirewallHost")) {
			if (firewallSettings == null) {
				firewallSettings = new FirewallSettings();
			}
			if (setting.isNameOnly()) {
				return firewallSettings.getHost();
			} else {
				firewallSettings.setHost(setting.getValue());
			}
		}
		else if (setting.matchesName("FirewallPort")) {
			if (firewallSettings == null) {
				firewallSettings = new FirewallSettings();
			}
			if (setting.isNameOnly()) {
				return "" + firewallSettings.getPort();
			} else {
				firewallSettings.setPort(setting.getInteger());
			}
		}
		else if (setting.matchesName("FirewallUser")) {
			if (firewallSettings == null) {
				firewallSettings = new FirewallSettings();
			}
			if (setting.isNameOnly()) {
				return firewallSettings.getUser();
			} else {
				firewallSettings.setUser(setting.getValue());
			}
		}
		else if (setting.matchesName("FirewallPassword")) {
			if (firewallSettings == null) {
				firewallSettings = new FirewallSettings();
			}
			if (setting.isNameOnly()) {
				return firewallSettings.getPassword();
			} else {
				firewallSettings.setPassword(setting.getValue());
			}
		}
		else if (setting.matchesName("FirewallAuthorization")) {
			if (firewallSettings == null) {
				firewallSettings = new FirewallSettings();
			}
			if (setting.isNameOnly()) {
				return firewallSettings.getAuthorization();
			} else {
				firewallSettings.setAuthorization(setting.getValue());
			}
		}
		else if (setting.matchesName("CloseStreamAfterTransfer")) {
			if (setting.isNameOnly()) {
				return "" + closeStreamAfterTransfer;
			} else {
				closeStreamAfterTransfer = setting.getBoolean();
			}
		}
		else if (setting.matchesName("UseSystemSSPI")) {
			if (setting.isNameOnly()) {
				return "" + useSystemSspi;
			} else {
				useSystemSspi = setting.getBoolean();
			}
		}
		else if (setting.matchesName("KerberosSPN")) {
			if (setting.isNameOnly()) {
				return kerberosSpn;
			} else {
				kerberosSpn = setting.getValue();
			}
		}
		else if (setting.matchesName("TCPKeepAlive")) {
			if (setting.isNameOnly()) {
				return "" + isTcpKeepAlive();
			} else {
				setTcpKeepAlive(setting.getBoolean());
			}
		}
		else if (setting.matchesName("KeepAliveTime")) {
			if (setting.isNameOnly()) {
				return "" + getKeepAliveTime();
			} else {
				setKeepAliveTime(setting.getInteger());
			}
		}
		else if (setting.matchesName("KeepAliveInterval")) {
			if (setting.isNameOnly()) {
				return "" + getKeepAliveInterval();
			} else {
				setKeepAliveInterval(setting.getInteger());
			}
		}
		else if (setting.matchesName("LingerTime")) {
			if (setting.isNameOnly()) {
				return "" + getLingerTime();
			} else {
				setLingerTime(setting.getInteger());
			}
		}
		else if (setting.matchesName("Linger")) {
			if (setting.isNameOnly()) {
				return "" + isLinger();
			} else {
				setLinger(setting.getBoolean());
			}
		}
		else if (setting.matchesName("NoLMResponseNTLMv1")) {
			if (setting.isNameOnly()) {
				return "" + noLMResponseNtlmV1;
			} else {
				noLMResponseNtlmV1 = setting.getBoolean();
			}
		}
		else if (setting.matchesName("UseNTLMV2")) {
			if (setting.isNameOnly()) {
				return "" + isNtlmV2();
			} else {
				setNtlmV2(setting.getBoolean());
			}
		}
		else if (setting.matchesName("KerberosModuleOptions")) {
			if (setting.isNameOnly()) {
				return kerberosModuleOptions;
			} else {
				kerberosModuleOptions = setting.getValue();
			}
		}
		else if (setting.matchesName("KerberosRealm")) {
			if (setting.isNameOnly()) {
				return kerberosRealm;
			} else {
				kerberosRealm = setting.getValue();
			}
		}
		else if (setting.matchesName("AutoSetKerberosProps")) {
			if (setting.isNameOnly()) {
				return "" + autoSetKerberosProps;
			} else {
				autoSetKerberosProps = setting.getBoolean();
			}
		}
		else if (setting.matchesName("KerberosKDC")) {
			if (setting.isNameOnly()) {
				return kerberosKdc;
			} else {
				kerberosKdc = setting.getValue();
			}
		}
		else if ((setting.matchesName("KerberosLog") || setting.matchesName("NegotiateLog")) && setting.isNameOnly()) {
				NtlmAuthenticator aut = ntlmAuth;
				if (aut != null) {
					return aut.getLog();
				}
		}
		else if (setting.matchesName("HTTPErrorEncoding")) {
			if (setting.isNameOnly()) {
				return httpErrorEncoding;
			} else {
				httpErrorEncoding = setting.getValue();
			}
		}
		else if (setting.matchesName("ConnectionTimeout")) {
			if (setting.isNameOnly()) {
				return "" + connectionTimeout;
			} else {
				connectionTimeout = setting.getInteger();
			}
		}
		else if (setting.matchesName("CACertFilePaths")) {
			if (setting.isNameOnly()) {
				return "" + caBundlePaths;
			} else {
				caBundlePaths = setting.getRawValue();
			}
		}
		else if (setting.matchesName("TLS13SignatureAlgorithms")) {
			if (setting.isNameOnly()) {
				return "" + tls13SignatureAlgorithms;
			} else {
				tls13SignatureAlgorithms = DataFilter.normalizeTls13SignatureAlgorithms(setting.getValue());
			}
		}
		else if (setting.matchesName("TLS13KeyShareGroups")) {
			if (setting.isNameOnly()) {
				return "" + tls13KeyShareGroups;
			} else {
				tls13KeyShareGroups = DataFilter.normalizeGroups(setting.getValue(), true);
			}
		}
		else if (setting.matchesName("TLS13SupportedGroups")) {
			if (setting.isNameOnly()) {
				return "" + tls13SupportedGroups;
			} else {
				tls13SupportedGroups = DataFilter.normalizeGroups(setting.getValue(), true);
			}
		}
		else if (setting.matchesName("TLS12SupportedGroups")) {
			if (setting.isNameOnly()) {
				return "" + tls12SupportedGroups;
			} else {
				tls12SupportedGroups = DataFilter.normalizeGroups(setting.getValue(), false);
			}
		}
		else if (setting.matchesName("LogSSLPackets")) {
			if (setting.isNameOnly()) {
				return "" + logSslPackets;
			} else {
				logSslPackets = setting.getBoolean();
			}
		}
		else if (setting.matchesName("ProxyExceptionsList")) {
			if (setting.isNameOnly()) {
				return "" + getProxyExceptions();
			} else {
				setProxyExceptions(setting.getRawValue());
			}
		}
		else if (setting.matchesName("MaskSensitive")) {
			if (setting.isNameOnly()) {
				return "" + isMaskSensitive();
			} else {
				setMaskSensitive(setting.getBoolean());
			}
		}
		else if (setting.matchesName("AllowPlatformAES")) {
			if (setting.isNameOnly()) {
				return "" + allowPlatformAes;
			} else {
				allowPlatformAes = setting.getBoolean();
			}
		}
		else if (setting.matchesName("ReduceMemoryAllocation")) {
			if (setting.isNameOnly()) {
				return "" + reduceMemoryAllocation;
			} else {
				reduceMemoryAllocation = setting.getBoolean();
			}
		}
		else if (setting.matchesName("CACerts") || setting.matchesName("SSLCACerts")) {
			if (setting.isNameOnly()) {
				return "" + caCerts;
			} else {
				caCerts = setting.getRawValue();
			}
		}
		else if (setting.matchesName("SSLServerCACerts")) {
			if (setting.isNameOnly()) {
				return "" + serverCaCerts;
			} else {
				serverCaCerts = setting.getRawValue();
			}
		}
		else if (setting.matchesName("CheckCRL") || setting.matchesName("SSLCheckCRL")) {
			if (setting.isNameOnly()) {
				return "" + checkCrl;
			} else {
				checkCrl = setting.getBoolean();
			}
		}
		else if (setting.matchesName("RemoteHostIP") && setting.isNameOnly()) {
			return "" + this.getRemoteHostIp();
		}
		else if(setting.matchesName("BCFIPSAllowNoCloseNotify")) {
			if(setting.isNameOnly()) {
				return "" + isAllowNoCloseNotify();
			} else {
				setAllowNoCloseNotify(setting.getBoolean());
			}
		}
		else if (setting.isNameOnly()
			&& (setting.matchesName("SSLNegotiatedVersion")
				|| setting.matchesName("SSLNegotiatedCipher")
				|| setting.matchesName("SSLNegotiatedCipherSuite")
				|| setting.matchesName("SSLNegotiatedKeySize")
				|| setting.matchesName("SSLNegotiatedKeyExchange")
				|| setting.matchesName("SSLNegotiatedKeyExchangeSize"))) {
			// read the session properties of the active security provider
			Hashtable cache = null;
			// The platform path reads the provider's session cache and the internal path reads the
			// transport's properties. A missing cache or key yields "".
			if (!isUsingMasterThread() && sslProvider != null) {
				cache = sslProvider.getSessionCache();
			} 
			if (isUsingMasterThread() && transport != null) {
				cache = transport.getProperties();
			}
			if (cache == null || !cache.containsKey(setting.getName())) {
				return "";
			}
			return (String)NetworkUtils.mapGet(cache, setting.getName());
		} else {
			return super.processConfigProperty(setting);
		}
		return "";
	}

	public void setConnectionTimeout(int value) {
		connectionTimeout = value;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public Object getUserObject() {
		return userObject;
	}

	public void setUserObject(Object value) {
		userObject = value;
	}

	public String getTls12SignatureAlgorithms() {
		return tls12SignatureAlgorithms;
	}

	public void setTls12SignatureAlgorithms(String value) {
		tls12SignatureAlgorithms = value;
	}

	public String getTls12SupportedGroups() {
		return tls12SupportedGroups;
	}

	public void setTls12SupportedGroups(String value) {
		tls12SupportedGroups = value;
	}

	public String getTls13SignatureAlgorithms() {
		return tls13SignatureAlgorithms;
	}

	public void setTls13SignatureAlgorithms(String value) {
		tls13SignatureAlgorithms = value;
	}

	public String getTls13KeyShareGroups() {
		return tls13KeyShareGroups;
	}

	public void setTls13KeyShareGroups(String value) {
		tls13KeyShareGroups = value;
	}

	public String getTls13SupportedGroups() {
		return tls13SupportedGroups;
	}

	public void setTls13SupportedGroups(String value) {
		tls13SupportedGroups = value;
	}

	public String getServerCaCerts() {
		return serverCaCerts;
	}

	public void setServerCaCerts(String value) {
		serverCaCerts = value;
	}

	public String getAlpnExtension() {
		return alpnExtension;
	}

	public void setAlpnExtension(String value) {
		alpnExtension = value;
	}

	public boolean isAllowWeakDHKeys() {
		return allowWeakDHKeys;
	}

	public void setAllowWeakDHKeys(boolean value) {
		allowWeakDHKeys = value;
	}

	public int getSslBufferSize() {
		return sslBufferSize;
	}

	public void setSslBufferSize(int value) {
		sslBufferSize = value;
	}

	public void setNtlmV2(boolean value) {
		ntlmV2 = value;
	}

	public boolean isNtlmV2() {
		return ntlmV2;
	}

	public void setUseIpv6(boolean value) {
		transport.setUseIPv6(value);
	}

	public boolean isUseIpv6() {
		return transport.isUseIPv6();
	}
	
	/**
	 * 0 turns IPv6 off, and any other value turns it on.
	 */
	public void setIpVersion(int inValue) {
		transport.setUseIPv6(inValue != 0);
	}

	public String getHttpErrorEncoding() {
		return httpErrorEncoding;
	}

	public void setMaskSensitive(boolean value) {
		maskSensitive = value;
	}

	public boolean isMaskSensitive() {
		return maskSensitive;
	}
	
	@Override
	void popThread() {
		super.popThread();
		if (masterThread == null) {
			pendingOperation.dispatch();
		}
	}

	@Override
	void waitFor(int timeout) throws ProtocolException {
		// closes the connection once the idle interval has passed
		try {
			super.waitFor(timeout);
			if (pollInterval > 0 && pollStartTime > 0L && isConnected()
				&& pollStartTime + pollInterval * timeoutInMilliseconds - System.currentTimeMillis() <= 0L) {
				openConnection(false, false);
			}
		} finally {
			if (NetworkUtils.currentThread() == masterThread) {
				pendingOperation.dispatch();
				throwPendingError();
			}
		}
	}
	
	/**
	 * Waits in 20 ms steps until the time budget is spent, reading has been turned off, or both
	 * the connection and the proxy link are down. For example, a timeout of 3 with a unit of 1000
	 * ms allows 3000 ms, which is 150 waits. Queued events are dispatched on each step when the
	 * caller is the master thread.
	 */
	protected void waitForPendingData() {
		int timeout = getTimeout() * timeoutInMilliseconds;
		// the reader pauses reading once the awaited data is in
		while (timeout > 0 && readEnabled) {
			if (!isConnected()) {
				if (firewallSettings == null) {
					break;
				} else if (!firewallSettings.isConnected()) {
					break;
				}
			}
			synchronized (syncObject) {
				NetworkUtils.waitFor(syncObject, 20);
			}
			timeout -= 20;
			if (NetworkUtils.currentThread() == masterThread) {
				pendingOperation.dispatch();
			}
		}
	}

	public boolean isCloseStreamAfterTransfer() {
		return closeStreamAfterTransfer;
	}

	public void setCloseStreamAfterTransfer(boolean value) {
		closeStreamAfterTransfer = value;
	}
	
	public boolean isSingleLineMode() {
		return this.singleLineMode;
	}

	/**
	 * When autoStop is on, turning single-line mode on also stops reading, so the caller receives
	 * one line at a time. The transport changes only while connected.
	 */
	public void setSingleLineMode(boolean value) {
		synchronized (syncObject) {
			singleLineMode = value;
			if (value && autoStop) {
				setReadEnabled(false);
			}
			if (connectionState == 2) {
				transport.setLineMode(value);
			}
		}
	}

	/**
	 * Allowed only while closed or disconnecting. When set, sendSocks5Request sends a BIND instead
	 * of a CONNECT.
	 */
	public void setFirewallListener(boolean value) throws ProtocolException {
		synchronized (syncObject) {
			if (connectionState != 0 && connectionState != 3) {
				throw new ProtocolException(211, "Action impossible in control's present state.");
			}
			firewallListener = value;
		}
	}

	public boolean isFirewallListener() {
		return firewallListener;
	}

	public void setProxyExceptions(String value) {
		proxyExceptions = value;
	}

	public String getProxyExceptions() {
		return proxyExceptions;
	}

	public String getKerberosSpn() {
		return kerberosSpn;
	}

	/**
	 * Returns whichever of the two stored values belongs to the engine now in use.
	 */
	public boolean isSslIncludeCertChain() {
		if (isUsingMasterThread()) {
			return includeCertChain;
		}
		return includeCertChainSet;
	}

	public void setSslIncludeCertChain(boolean value) {
		if (isUsingMasterThread()) {
			includeCertChain = value;
		} else {
			includeCertChainSet = value;
		}
	}
	
	public void copySslSettingsFrom(SecureSocketClient source) {
		includeCertChainSet = source.includeCertChainSet;
		includeCertChain = source.includeCertChain;
	}

	public boolean isReuseSslSession() {
		return reuseSslSession;
	}

	public void setReuseSslSession(boolean inValue) {
		reuseSslSession = inValue;
	}
	
	/**
	 * Refused while connecting or connected, because finishConnect reads the mode that was derived
	 * at connect. onSettingsChanged is called only when the value actually changes.
	 */
	public void setSslMode(int inValue) throws ProtocolException {
		synchronized (syncObject) {
			if (connectionState == 1 || connectionState == 2) {
				throw new ProtocolException(212, "Action impossible while connected.");
			}
			
			if (inValue != sslMode) {
				sslMode = inValue;
				onSettingsChanged();
			}
		}

	}
	
	public int getSslMode() {
		return sslMode;
	}

	public boolean isSslEnabled() {
		return sslMode != 3;
	}

	/**
	 * Enabling selects defaultSslMode, and disabling selects 3. For example, with defaultSslMode
	 * 0, enabling sets sslMode to 0, which updateSslAuthMode turns into 1 (implicit TLS) at the
	 * next connect.
	 */
	public void setSslEnabled(boolean value) {
		if (isSslEnabled() != value) {
			setSslMode(value ? defaultSslMode : 3);
		}
	}

	/**
	 * Example: sslMode 0 gives sslAuthMode 1, while sslMode 2 stays 2 and sslMode 3 stays 3.
	 */
	void updateSslAuthMode() {
		sslAuthMode = (sslMode == 0) ? 1 : sslMode;
	}
	
	public boolean isSslClientMode() {
		return sslClientMode;
	}

	public void setSslClientMode(boolean value) {
		sslClientMode = value;
	}

	public boolean isSslEnableRenegotiation() {
		return sslEnableRenegotiation;
	}

	public void setSslEnableRenegotiation(boolean value) {
		sslEnableRenegotiation = value;
	}

	public void setAllowPlatformAes(boolean value) {
		allowPlatformAes = value;
	}

	public boolean isAllowPlatformAes() {
		return allowPlatformAes;
	}

	public boolean isUseDefaultCredentials() {
		return useDefaultCredentials;
	}

	public void setUseDefaultCredentials(boolean value) {
		useDefaultCredentials = value;
	}

	public void startSsl() throws ProtocolException {
		startSslDefault();
	}
	
	/** The library's own TLS engine is used where the platform security API is not. */
	boolean isUsingMasterThread() {
		return !ProviderSettings.usePlatformSecurityApi;
	}

	/** The TLS layer in use: the internal engine's filter, or the platform connector. */
	Object getSecurityLayer() {
		if (isUsingMasterThread()) {
			return transport != null ? transport.getDataHandler() : null;
		}
		return sslProvider;
	}

	boolean isSecureConnection() {
		return isSslSocketReady();
	}

	/** The client keeps no half-open connection: end of stream from the peer closes it. */
	boolean allowsHalfClose() {
		return false;
	}

	private boolean remoteEofFired = false;

	boolean remoteEofReported() {
		return remoteEofFired;
	}

	void fireRemoteEof() {
		remoteEofFired = true;
	}

	/** Read errors on the connection are reported through setError. */
	boolean suppressesReadErrors() {
		return false;
	}

	/** Called when the transport's handshake thread has stopped. */
	void onHandshakeStopped() {
	}

	/** The transport hands its socket back after the handshake thread has stopped. */
	void attachSocket(Object eventTarget, Socket socket, Object owner) {
		transport.setSocket(socket);
	}

	/**
	 * The internal engine needs only a finished handshake. The platform path also needs the
	 * provider and its SSLSocket to exist.
	 */
	boolean isSslSocketReady() {
		if (isUsingMasterThread()) {
			return sslState == 3;  
		}
		return sslState == 3
			&& sslProvider != null
			&& sslProvider.sslSocket != null;
	}
	
	/**
	 * When the provider has no inner socket of its own, the transport's previous socket takes its
	 * place as the inner socket.
	 */
	void closeSocketsForSsl(boolean unauthenticatedRead, Socket oldSocket) throws IOException {
		SSLSocket sslSocket = sslProvider != null ? sslProvider.sslSocket : null;
		Socket innerSocket = sslProvider != null ? sslProvider.socket : null;
		if (innerSocket == null) {
			innerSocket = oldSocket;
		}
		closeSockets(unauthenticatedRead, sslSocket, innerSocket);
	}

	/**
	 * The SSL socket is closed only after a finished handshake. The inner socket stays open when
	 * unauthenticatedRead is true, so the plain stream can continue. If the closed inner socket is
	 * the provider's, the provider's reference is cleared.
	 */
	void closeSockets(boolean unauthenticatedRead, Socket sslSocket, Socket innerSocket) throws IOException {
		if (sslSocket != null && isSslSocketReady()) {
			sslSocket.close();
		}
		if (innerSocket != null && !unauthenticatedRead) {
			innerSocket.close();
			if (sslProvider != null && innerSocket == sslProvider.socket) {
				sslProvider.socket = null;
			}
		}
	}

	boolean isFirewallInUse()
	{
		return isFirewallEnabled();
	}

	/**
	 * Returns the transport to the plain socket after a TLS session. On the platform path, the
	 * reader is paused, the transport is switched to the provider's inner socket, and the SSL
	 * wrapper is closed without closing the inner socket. The reader is then restarted with a 100
	 * ms read timeout. On the internal path, the reader restarts on the same socket with its
	 * completion flag cleared. Either way sslState returns to 0.
	 */
	void restoreSocketAfterSsl() throws ProtocolException {
		if (!isUsingMasterThread()) {
			if (!isSslSocketReady()) {
				return;
			}
			
			Socket oldSocket = transport.getSocket();
			transport.closeReader(true);
			transport.setSocket(sslProvider.socket);
			if (sslProvider.isSslSocket(oldSocket)) {
				try {
					closeSockets(true, oldSocket, sslProvider.socket);
					transport.setSocket(sslProvider.socket);
				} catch (IOException exception) {
				}
			}
			transport.closeReader(false);
			try {
				if (sslProvider.socket != null) {
					sslProvider.socket.setSoTimeout(100);
				}
			} catch (Exception ignored) {}
		} else {
			transport.closeReader(true);
			transport.setCompleted(false);
			transport.setSocket(transport.getSocket());
			transport.closeReader(false);
		}
		sslState = 0;
	}
	
	void startSslDefault() throws ProtocolException {
		// Uses the running timeout when a timed call is in progress, and otherwise 20 seconds.
		startSslHandshake(timeoutStartTime != 0L ? timeoutValue : 20);
	}

	/**
	 * A failed handshake closes the connection, ignoring errors from the close, and then rethrows
	 * the handshake error so the caller sees the real cause.
	 */
	void startSslHandshake(int timeout) throws ProtocolException {
		synchronized (syncObject) {
			if (!isConnected()) {
				throw new ProtocolException(211, "StartSSL can only be invoked while the control is connected.");
			}
			try {
				establishSsl(timeout);
			} catch (ProtocolException exception) {
				try {
					openConnection(false, false);
				} catch (ProtocolException ignored) {
				}
				throw exception;
			}

		}
	}

	/**
	 * Callbacks that arrive outside connecting or connected states are dropped, so a late provider
	 * callback cannot raise events after disconnect.
	 */
	public void forwardSslServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
		synchronized (syncObject) {
			if (connectionState == 1 || connectionState == 2) {
				notifyServerAuthentication(certEncoded, certSubject, certIssuer, status, accept);
			}
		}
	}
	
	public void forwardSslStatus(String message) {
		synchronized (syncObject) {
			notifyStatus(message);
		}
	}

	/**
	 * The provider's session and session object are saved before the error is handled, so that a
	 * later connect with reuseSslSession can pass them back.
	 */
	public void onSslError(ProtocolException error, Object eventTarget, Object closingSocket) {
		if (!isUsingMasterThread() && sslProvider != null) {
			sslSessionObject = sslProvider.getSession();
			sslTrustObject = sslProvider.getSessionObject();
		}
		synchronized (syncObject) {
			onSslSocketError(error, eventTarget, closingSocket);
		}
	}

	/**
	 * Creates the platform provider on first use. It returns false when the client is disabled,
	 * which turns the provider setters into no-ops, and throws 13001 when no provider can be
	 * adapted.
	 */
	protected boolean ensureSslProvider() throws ProtocolException  {
		if (disabled) {
			return false;
		}
		if (sslProvider == null) {
			sslProvider = CallbackAdapter.adapt(this, syncObject);
			if (sslProvider == null) {
				throw new ProtocolException(13001, "Cannot find SSL security provider.");
			}
		}
		return true;
	}

	public void setSslCipherStrength(int value) throws ProtocolException {
		if (ensureSslProvider()) {
			sslProvider.setMinKeyBits(value);
		}
	}

	public int getSslCipherStrength() {
		return sslProvider != null ? sslProvider.getMinKeyBits() : 0;
	}

	public void setSslProtocol(String value) throws ProtocolException {
		if (ensureSslProvider()) {
			sslProvider.setProtocol(value);
		}
	}

	public String getSslProtocol() {
		return sslProvider != null ? sslProvider.getProtocol() : "TLS";
	}

	public void setSslPreferPfs(boolean value) throws ProtocolException {
		if (ensureSslProvider()) {
			sslProvider.setPreferDhe(value);
		}
	}

	public boolean isSslPreferPfs() {
		return sslProvider != null ? sslProvider.isPreferDhe() : false;
	}

	public void setSslPreferEnabled(boolean value) throws ProtocolException {
		if (ensureSslProvider()) {
			sslProvider.setJdk5Compatible(value);
		}
	}

	public boolean isSslPreferEnabled() {
		return sslProvider != null ? sslProvider.isJdk5Compatible() : false;
	}

	/**
	 * On the platform path, the filter text goes to the provider. On the internal path, it is only
	 * stored and is checked by validateCipherSuites when the handshake starts.
	 */
	public void setSslEnabledCipherSuites(String value) throws ProtocolException {
		if (!isUsingMasterThread()) {
			if (ensureSslProvider()) {
				sslProvider.setEnabledCipherFilters(value);
			}
		} else {
			sslCipherSuites = value;
		}
	}

	public String getSslEnabledCipherSuites() {
		if (!isUsingMasterThread()) {
			return sslProvider != null ? sslProvider.getEnabledCipherFilterText() : "*";
		}
		return sslCipherSuites;
	}

	/**
	 * Option bit 0x2 mirrors whether both bits of 0x3000 are set in the value. For example, 0x3000
	 * sets the option and 0x1000 alone clears it. The value itself then goes to the provider or
	 * into the internal field.
	 */
	public void setSslEnabledProtocols(int value) throws ProtocolException {
		if ((value & 0x3000) == 0x3000) {
			options |= 0x00000002;
		} else {
			options &= ~(0x00000002);
		}
		
		if (!isUsingMasterThread()) {
			if (ensureSslProvider()) {
				sslProvider.setEnabledProtocols(value);
			}
		} else {
			sslEnabledProtocols = value;
		}
	}

	public int getSslEnabledProtocols() {
		if (!isUsingMasterThread()) {
			return sslProvider != null ? sslProvider.getEnabledProtocols() : 4032;
		}
		return sslEnabledProtocols;
	}

	public Object getSslTrustObject() {
		return sslTrustObject;
	}

	/**
	 * hasSslTrustObject records whether a trust object was supplied explicitly, and establishSsl
	 * passes that flag to the provider.
	 */
	public void setSslTrustObject(Object value) {
		sslTrustObject = value;
		hasSslTrustObject = value != null;
	}

	public Object getSslSessionObject() {
		return sslSessionObject;
	}

	public void setSslSessionObject(Object value) {
		sslSessionObject = value;
	}
	
	
	/**
	 * The internal engine returns the certificate captured in fireSSLServerAuthentication. The
	 * platform path asks the provider. Without a provider the result is null.
	 */
	public CertHandle getServerCertificate() {
		if (isUsingMasterThread()) {
			return receivedCertificate;
		} else if (sslProvider != null) {
			return sslProvider.getServerCertificate();
		}
		return null;
	}

	public void setAcceptServerCert(CertHandle value) throws ProtocolException {
		acceptServerCert = value;
	}

	public CertHandle getAcceptServerCert() {
		return acceptServerCert;
	}

	public CertHandle getSslCertificate() {
		return sslCertificate;
	}

	/**
	 * A non-null certificate is checked in order: it must have a private key (223), must not be a
	 * special store type (702), and must have an X.509 certificate (281). null clears the client
	 * certificate.
	 */
	public void setSslCertificate(CertHandle value) {
		if (value != null) {
			if (!value.hasPrivateKey()) {
				throw new ProtocolException(223, "SSLCert must have a private key.");
			}
			if (value.isSpecialStoreType()) {
				throw new ProtocolException(702, "PKCS11 certificates are not yet supported for this operation.");
			}
			if (value.getX509Certificate() == null) {
				throw new ProtocolException(281, "SSLCert must have an X509 certificate.");
			}
		}
		
		sslCertificate = value;
	}

	/**
	 * The normalized text is stored. The raw value is passed to the provider only when it is
	 * non-empty, and that call also creates the provider. getCertSubject prefers the provider's
	 * name once a provider exists.
	 */
	public void setCertSubject(String value) throws ProtocolException {
		synchronized (syncObject) {
			certSubject = StringUtil.normalize(value);
			if (value.length() > 0 && ensureSslProvider()) {
				sslProvider.setKeyStoreName(value);
			}
		}
	}

	public String getCertSubject() {
		if (sslProvider != null) {
			return sslProvider.getKeyStoreName();
		}
		return certSubject;
	}

	/**
	 * "Internal" selects the internal engine. Any value other than "Internal" and
	 * "InternalThisInstance" selects the platform API and becomes the key store name through
	 * setCertSubject.
	 */
	public void setSslProvider(String value) throws ProtocolException {
		synchronized (syncObject) {
			if (value.equalsIgnoreCase("Internal")) {
				usePlatformSecurityApi = false;
			} else if (value.equalsIgnoreCase("InternalThisInstance")) {
				setUsePlatformSecurityApi(true);
			} else {
				usePlatformSecurityApi = true;
				setCertSubject(value);
			}
		}
	}

	public String getSslProvider() {
		if (isUsingMasterThread()) {
			return "Internal";
		}
		return getCertSubject(); 
	}

	public int getFirewallStage() {
		return firewallStage;
	}

	public void setFirewallStage(int value) {
		firewallStage = value;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String value) {
		domain = value;
	}

	public ServerAuthHandler getSslStatusListener() {
		return sslStatusListener;
	}

	public void setSslStatusListener(ServerAuthHandler value) {
		sslStatusListener = value;
	}

	/** The SSL mode that enabling SSL selects. */
	public int getDefaultSslMode() {
		return defaultSslMode;
	}

	public void setDefaultSslMode(int value) {
		defaultSslMode = value;
	}

	/** NTLM: send the NTLM response without the LM response. */
	public boolean isNoLmResponseNtlmV1() {
		return noLMResponseNtlmV1;
	}

	public void setNoLmResponseNtlmV1(boolean value) {
		noLMResponseNtlmV1 = value;
	}

	/** NTLM through the system's SSPI. */
	public boolean isUseSystemSspi() {
		return useSystemSspi;
	}

	public void setUseSystemSspi(boolean value) {
		useSystemSspi = value;
	}

	public void setAcceptAnyServerCert(boolean value) {
		acceptAnyServerCert = value;
	}

	public boolean isAcceptAnyServerCert() {
		return acceptAnyServerCert;
	}

	public void setCertStore(CertificateStore store) {
		certStore = store;
	}

	/**
	 * Only allowed while fully closed, because the transport's socket is replaced directly.
	 */
	public void setSocket(Socket socket) throws ProtocolException {
		synchronized (syncObject) {
			if (connectionState != 0) {
				throw new ProtocolException(211, "Action impossible in control's present state.");
			}
			transport.setSocket(socket);
		}
	}

	/**
	 * The host and port setters throw if a connection is in progress, so an already busy client
	 * fails before doConnect runs.
	 */
	public void connectTo(String host, int port) throws ProtocolException {
		setRemoteHost(host);
		setRemotePort(port);
		doConnect(true);
	}

	public void disconnect() throws ProtocolException {
		doConnect(false);
	}

	/**
	 * Requires an open connection. resetWaiter starts the timeout clock. The finally block stops
	 * the clock and, when events are synchronized, pops the thread so queued events run.
	 */
	public String readLine() throws ProtocolException {
		synchronized (syncObject) {
			if (connectionState != 2) {
				throw new ProtocolException(1117, "Action impossible while not connected.");
			}
			resetWaiter();
			try {
				return readNextLine();
			} finally {
				timeoutStartTime = 0L;
				if (synchronizeEvents) {
					popThread();
				}
			}
		}
	}
	
	String readNextLine() throws ProtocolException {
		return readUntil(0);
	}

	String readUntil(int responseLength) throws ProtocolException {
		return readDelimitedResponse(responseLength, null);
	}

	/**
	 * Sets what the next response must look like, marks a read as pending by setting responseText
	 * to null, and turns reading on. The loop waits until onDataReceived fills responseText, and
	 * throws the stored error, or 32000, if the connection drops first. For example, with a length
	 * of 4, an incoming "ABCDEF" without an end of line completes the read as the whole "ABCDEF",
	 * because the check runs only after each chunk is appended.
	 */
	String readDelimitedResponse(int responseLength, String encoding) throws ProtocolException {
		if (connectionState != 2) {
			throw new ProtocolException(1117, "Action impossible while not connected.");
		}

		expectedResponseLength = responseLength;
		responseEncoding = encoding;
		responseText = null;
		inputBuffer.reset();
		inputBuffer.setEncoding(charsetConverter.getCharset());
		setReadEnabled(true);
		String response;
		while ((response = responseText) == null) {
			if (!isConnected()) {
				throw (error == null) ? new ProtocolException(32000, "Connection closed.") : error;
			}
			waitRemaining();
		}
		expectedResponseLength = 0;
		responseEncoding = null;
		return response;
	}

	public void sendBytes(byte[] bytes) throws ProtocolException {
		sendData(bytes);
	}

	/**
	 * The line is encoded with the client's charset, and CRLF is added before encoding.
	 */
	public void sendLine(String line) throws ProtocolException {
		sendData(charsetConverter.encodeBytes(line + "\r\n"));
	}

	public FirewallSettings getFirewallSettings() {
		return firewallSettings;
	}

	/**
	 * A clone is stored so that later edits by the caller do not change a live connection. If
	 * cloning fails, the same object is kept. The connected flag is cleared, and null removes the
	 * proxy entirely.
	 */
	public void setFirewallSettings(FirewallSettings value) throws ProtocolException {
		synchronized (syncObject) {
			if (connectionState != 0 && connectionState != 3) {
				throw new ProtocolException(211, "Action impossible in control's present state.");
			}
			if (value != null) {
				try {
					firewallSettings = (FirewallSettings)value.clone();
				} catch (Exception e) {
					firewallSettings = value;
				}
				firewallSettings.setConnected(false);
			} else {
				firewallSettings = null;
			}
		}
	}

	public byte[] getFirewallData() {
		return firewallData;
	}

	/**
	 * Copies length bytes starting at offset, and null clears the data. Refused while a connection
	 * is in progress, because the CONNECT request reads this field.
	 */
	public void setFirewallDataRange(byte[] value, int offset, int length) throws ProtocolException {
		synchronized (syncObject) {
			if (connectionState != 0 && connectionState != 3) {
				throw new ProtocolException(211, "Action impossible in control's present state.");
			}
			if (value == null) {
				firewallData = EMPTY_BYTES;
			} else {
				firewallData = new byte[length];
				System.arraycopy(value, offset, firewallData, 0, length);
			}
		}
	}

	public void setFirewallData(byte[] value) throws ProtocolException {
		setFirewallDataRange(value, 0, (value == null ? 0 : value.length));
	}

	/**
	 * The raw value is kept for getLocalHost, while the transport receives the normalized form.
	 */
	public void setLocalHost(String value) throws ProtocolException {
		synchronized (syncObject) {
			if (connectionState != 0 && connectionState != 3) {
				throw new ProtocolException(107, "Cannot change the LocalHost at this time. A connection is in progress.");
			}
			localHost = value;
			transport.setLocalHost(StringUtil.normalize(value));
		}
	}

	/**
	 * While connected, a non-empty localHost (set either by the caller or by a SOCKS5 BIND) takes
	 * precedence over the transport's bound address.
	 */
	public String getLocalHost() {
		synchronized (syncObject) {
			if (connectionState == 2 && (localHost.length() > 0)) {
				return localHost;
			}
			return transport.getLocalHost();
		}
	}

	public void setLocalPort(int value) throws ProtocolException {
		synchronized (syncObject) {
			if (connectionState != 0 && connectionState != 3) {
				throw new ProtocolException(106, "Cannot change the LocalPort at this time. A connection is in progress.");
			}
			transport.setLocalPort(value);
		}
	}

	public int getLocalPort() {
		synchronized (syncObject) {
			if (connectionState == 2 && localPort != 0) {
				return localPort;
			}
			return transport.getLocalPort();
		}
	}

	public void setRemoteHost(String value) throws ProtocolException {
		synchronized (syncObject) {
			if (connectionState != 0 && connectionState != 3) {
				throw new ProtocolException(101, "Cannot change the RemoteHost at this time. A connection is in progress.");
			}
			remoteHost = StringUtil.normalize(value);
		}
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	/**
	 * Any exception from the transport yields "".
	 */
	public String getRemoteHostIp() {
		try {
			if (transport != null) {
				return transport.getRemoteHost();
			}
		} catch (Exception ignored) {
		}
		return "";
	}
	
	public void setRemotePort(int value) throws ProtocolException {
		synchronized (syncObject) {
			if (connectionState != 0 && connectionState != 3) {
				throw new ProtocolException(100, "Cannot change the RemotePort at this time. A connection is in progress.");
			}
			remotePort = value;
		}
	}

	public int getRemotePort() {
		return remotePort;
	}

	@Override
	void resetWaiter() {
		super.resetWaiter();
		sslState = 0;
	}
	
	/**
	 * setTimeout is true when a general timeout exists, or when connecting with a connect timeout.
	 * changedTimeout is true when this call starts the clock. For example, with timeoutValue 0,
	 * connectionTimeout 10 and no clock running, a connect sets both flags, resets the waiter, and
	 * stops the clock again in finally. A second connect while connecting fails with 1105, and one
	 * while connected fails with 104.
	 */
	public void doConnect(boolean connected) throws ProtocolException {
		synchronized (syncObject) {
			boolean setTimeout = timeoutValue > 0 || (connected && connectionTimeout > 0);
			boolean changedTimeout = setTimeout && timeoutStartTime == 0L;
	
			if (connected) {
				if (connectionState == 1) {
					throw new ProtocolException(1105, "Already connecting. If you want to reconnect, close the current connection first.");
				} else if (connectionState == 2) {
					throw new ProtocolException(104, "Already connected. If you want to reconnect, close the current connection first.");
				} else if (changedTimeout) {
					resetWaiter();
				} else {
					sslState = 0;
				}
			}
			try {
				openConnection(connected, setTimeout);
			} finally {
				if (changedTimeout) {
					timeoutStartTime = 0L;
					if (synchronizeEvents) {
						popThread();
					}
				}
			}
		}
	}

	/**
	 * The central open and close routine. On a timed connect, timeoutValue is temporarily replaced
	 * by connectionTimeout. A connect resolves the proxy, chooses the transport's destination and
	 * enters state 1. A close of an already closed client only closes the transport, and otherwise
	 * enters state 3. When changeTimeout is set, the call then blocks until a callback moves the
	 * state on.
	 */
	void openConnection(boolean connect, boolean changeTimeout) throws ProtocolException {
		boolean timeoutChanged = false;
		int oldTimeout = timeoutValue;
		long oldStartTime = timeoutStartTime;

		if (connect && changeTimeout) {
			if (connectionTimeout > 0) {
				timeoutValue = connectionTimeout;
				timeoutChanged = true;
			}
			if (timeoutValue > 0) {
				resetWaiter();
			}
		} else if (!connect && changeTimeout) {
			if (timeoutValue > 0) {
				updateStartTime();
			}
		}
		try {
			if (connect) {
				updateSslAuthMode();
				
				// Asks the default ProxySelector for an https URI and a socket URI to the target.
				// An HTTP proxy is preferred (type 1), then a SOCKS proxy (type 3), then the
				// operating system's proxy setting unless the target is bypassed there. If none
				// applies, type 0 turns the proxy off. Selector failures leave NO_PROXY.
				if (!isConnected()  && firewallSettings != null && firewallSettings.isAutoDetect()) {
					Proxy matchingProxy = Proxy.NO_PROXY;
					Proxy socksProxy = Proxy.NO_PROXY;
					try {
						matchingProxy = ProxySelector.getDefault().select(new URI("https", null, remoteHost, remotePort, null, null, null)).get(0);
						socksProxy = ProxySelector.getDefault().select(new URI("socket", null, remoteHost, remotePort, null, null, null)).get(0);
					} catch (Exception ignored) {
					}
					if (matchingProxy.type() == Proxy.Type.HTTP) {
						firewallSettings.setHost(((InetSocketAddress)matchingProxy.address()).getHostName());
						firewallSettings.setPort(((InetSocketAddress)matchingProxy.address()).getPort());
						firewallSettings.setType(1);
					} else if (socksProxy.type() == Proxy.Type.SOCKS) {
						firewallSettings.setHost(((InetSocketAddress)socksProxy.address()).getHostName());
						firewallSettings.setPort(((InetSocketAddress)socksProxy.address()).getPort());
						firewallSettings.setType(3);
					} else if (!ProxySettings.isBypassedByWindows(remoteHost, remotePort, null)) {
						readWindowsProxyServer();
					} else {
						firewallSettings.setType(0);
					}
				}
				// A match in the exception list disables the proxy for this connect only. Its type
				// and host stay set for later connects.
				boolean bypassProxy = ProxySettings.matchesProxyOverride(getProxyExceptions(), remoteHost, remotePort, null);
				if (firewallSettings != null) {
					firewallSettings.setEnabled(!bypassProxy);
				}
				// With a proxy, the socket goes to the proxy, and the real host and port travel
				// inside the CONNECT or SOCKS request.
				if (isFirewallEnabled()) {
					transport.setRemoteHost(firewallSettings.getHost());
					transport.setRemotePort(firewallSettings.getPort());
				} else {
					transport.setRemoteHost(remoteHost);
					transport.setRemotePort(remotePort);
				}
				if (sslStatusListener != null) {
					sslStatusListener.clearLog();
				}
				negotiatedSession = "";
				connectionState = 1;
				firewallStage = 0;
				
				inputBuffer.reset();
				setError(null);
				transport.setReceiveEnabled(true);
			} else {
				if (connectionState == 0) {
					transport.close(false, false);
					return;
				} else {
					connectionState = 3;
				}
			}
			connectPhase = changeTimeout ? 1 : 2;
			int oldState = connectionState;
			try {
				// If the transport refuses the request, the state returns to closed before the
				// error is rethrown, so the client is not left in state 1 or 3.
				transport.close(connect, changeTimeout);
			} catch (ProtocolException ex) {
				connectionState = 0;
				throw ex;
			}
			if (connectPhase == 1) {
				// Callbacks on other threads move the state to 2 or 0. If the wait times out, the
				// state becomes 0 and the transport is closed. If the connection had already
				// completed, the disconnect event fires before the error is rethrown.
				while (oldState == connectionState) {
					try {
						waitRemaining();
					} catch (ProtocolException ex) {
						boolean connectCompleting = connectionState == 2;
	
						connectionState = 0;
						transport.close(false, false);
						if (connectCompleting) {
							onDisconnectComplete(ex);
						}
						throw ex;
					}
				}
			}
		} finally {
			// The caller's timeout is restored. The start time is restored only if a clock was
			// running before, so that a clock this call started is not kept.
			if (timeoutChanged) {
				timeoutValue = oldTimeout;
				if (oldStartTime != 0L) {
					timeoutStartTime = oldStartTime;
				}
			}
		}
	}

	/**
	 * Reads the operating system proxy list, whose entries are separated by ";", and takes the
	 * host before ":" and the port after it for the socks= and https= entries. The https entry
	 * wins over socks. For example, "https=hostA:8080;socks=hostB:1080" sets hostA, 8080 and type
	 * 1. Entries without "=" or ":" are ignored. The method does nothing when the system proxy is
	 * disabled.
	 */
	private void readWindowsProxyServer() throws ProtocolException {
		if (!ProxySettings.readWindowsProxyEnable(raiseProxyReadErrors)) {
			return;
		}
		StringTokenizer st = new StringTokenizer(ProxySettings.readWindowsProxyServer(raiseProxyReadErrors), ";");
		String socks = "";
		String proxy = "";
		int socksPort = -1;
		int proxyPort = -1;
		int proxyIndex = -1;
		int sep = -1;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			sep = token.indexOf("=");
			proxyIndex = token.indexOf(":");
			if ((sep > -1) && (proxyIndex > -1) && token.startsWith("socks=")) {
				socks = StringUtil.substring(token, sep + 1, proxyIndex);
				socksPort = Integer.parseInt(StringUtil.dropFirst(token, proxyIndex + 1).trim());
			} else if ((sep > -1) && (proxyIndex > -1) && token.startsWith("https=")) {
				proxy = StringUtil.substring(token, sep + 1, proxyIndex);
				proxyPort = Integer.parseInt(StringUtil.dropFirst(token, proxyIndex + 1).trim());
			}
		}
		if ((proxy.length() > 0) && (proxyPort > -1)) {
			firewallSettings.setHost(proxy);
			firewallSettings.setPort(proxyPort);
			firewallSettings.setType(1);
		} else if ((socks.length() > 0) && (socksPort > -1)) {
			firewallSettings.setHost(socks);
			firewallSettings.setPort(socksPort);
			firewallSettings.setType(3);
		}
	}

	public boolean isNotifyOnEvents() {
		return notifyOnEvents;
	}

	public void setNotifyOnEvents(boolean value) {
		notifyOnEvents = value;
	}

	public boolean isAllowNoCloseNotify() {
		return allowNoCloseNotify;
	}

	public void setAllowNoCloseNotify(boolean value) {
		allowNoCloseNotify = value;
	}

	public boolean isClosed() {
		return connectionState == 0;
	}

	public boolean isConnecting() {
		return connectionState == 1;
	}

	public boolean isConnected() {
		return connectionState == 2;
	}

	public boolean isDisconnecting() {
		return connectionState == 3;
	}

	
	/**
	 * The transport changes only while connected. Otherwise finishConnect applies the stored value
	 * after connect.
	 */
	public void setReadEnabled(boolean value) {
		synchronized (syncObject) {
			readEnabled = value;
			if (connectionState == 2) {
				transport.setReceiveEnabled(value);
			}
		}
	}

	public boolean isReadEnabled() {
		return readEnabled;
	}

	/**
	 * The bytes are copied, so later changes to the caller's array have no effect.
	 */
	public void setEol(byte[] value) {
		synchronized (syncObject) {
			eol = StringUtil.copyBytes(value);
			if (connectionState == 2) {
				transport.setDelimiter(eol);
			}
		}
	}

	public void setEolRange(byte[] value, int offset, int length) {
		setEol(StringUtil.copyRange(value, offset, length));
	}

	public byte[] getEol() {
		return eol;
	}

	/**
	 * fileMode makes getAvailableBytes report the bytes sent so far. The file stream is always
	 * closed afterwards. A file that cannot be opened raises 303.
	 */
	public void sendFile(String fileName) throws ProtocolException {
		try {
			fileMode = true;
			fileByteCount = 0;
			sendStreamInternal(new BufferedInputStream(new FileInputStream(fileName)), true);
		} catch (IOException ioExc) {
			final String mask = "Could not open file: ";
			String desc = mask + ProtocolException.describe(ioExc);
			throw new ProtocolException(303, desc);
		}
	}

	public void sendStream(InputStream stream) throws ProtocolException {
		fileMode = false;
		sendStreamInternal(stream, closeStreamAfterTransfer);
	}

	/**
	 * Reads blocks of the transport's send buffer size, or 64 KiB when that size is 0, and sends
	 * each block under the lock through sendSegmentedRange. A read failure raises 305. The stream
	 * is closed in finally when close is set, even after an error.
	 */
	public void sendStreamInternal(InputStream stream, boolean close) throws ProtocolException {
		try {
			boolean setTimeout = (timeoutValue > 0) && (timeoutStartTime == 0L);
			if (setTimeout) {
				resetWaiter();
			}
			try {
				int blockSize = (getOutBufferSize() == 0) ? 64 * 1024 : getOutBufferSize();
				int read;
				byte[] bytes = new byte[blockSize];
				while ((read = stream.read(bytes, 0, blockSize)) > 0) {
					synchronized (syncObject) {
						sendSegmentedRange(bytes, 0, read, 1);
						if (fileMode) {
							fileByteCount += read;
						}
					}
				}
			} finally {
				if (setTimeout) {
					timeoutStartTime = 0L;
					if (synchronizeEvents) {
						popThread();
					}
				}
			}
		} catch (IOException ioEx) {
			String message = "Cannot read from stream: " + ProtocolException.describe(ioEx);
			throw new ProtocolException(305, message);
		} finally {
			if (close && stream != null) {
				try {
					stream.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	public void setOutputStream(OutputStream value) throws ProtocolException {
		outputStream = value;
	}

	/**
	 * Closes without blocking and ignores any error, for use on failure paths.
	 */
	protected void closeSafely() {
		try {
			openConnection(false, false);
		} catch (ProtocolException exception) {
		}
	}

	/**
	 * Goes straight to the transport's urgent send, with no state check or timeout handling. Empty
	 * or null data is ignored.
	 */
	public void sendRawData(byte[] data) throws ProtocolException {
		if (data != null && data.length > 0) {
			transport.sendUrgent(data);
		}
	}

	public void sendData(byte[] data) throws ProtocolException {
		if (data != null && data.length != 0) {
			sendDataRange(data, 0, data.length);
		}
	}

	/**
	 * Clearing fileMode makes getAvailableBytes stop reporting the file count. The timeout clock
	 * starts only if no clock is already running, and is stopped again in finally.
	 */
	public void sendDataRange(byte[] data, int offset, int length) throws ProtocolException {
		fileMode = false;
		if (data == null || length == 0) {
			return;
		}
		synchronized (syncObject) {
			if (connectionState != 2) {
				throw new ProtocolException(1117, "Action impossible while not connected.");
			}
			boolean setTimeout = (timeoutValue > 0) && (timeoutStartTime == 0L);
	
			if (setTimeout) {
				resetWaiter();
			}
			try {
				transport.sendBytes(data, offset, length);
			} finally {
				if (setTimeout) {
					timeoutStartTime = 0L;
					if (synchronizeEvents) {
						popThread();
					}
				}
			}
		}
	}

	/**
	 * Splits the data into pieces of at most fileTransferSize bytes, and checks the connection
	 * state before each piece. For example, 150000 bytes with a size of 65536 go out as 65536,
	 * 65536 and 18928.
	 */
	void sendSegmentedWithSize(byte[] data, int offset, int count, int setDelimiter, int fileTransferSize) throws ProtocolException {
		synchronized (syncObject) {
			int bytesToWrite;
			while (count > 0) {
				if (connectionState != 2) {
					throw new ProtocolException(1117, "Action impossible while not connected.");
				}
				if (count > fileTransferSize) {
					bytesToWrite = fileTransferSize;
				} else {
					bytesToWrite = count;
				}
				transport.sendWithFilter(data, offset, bytesToWrite, setDelimiter);
				offset += bytesToWrite;
				count -= bytesToWrite;
			}
		}
	}

	void sendSegmented(byte[] data, int setDelimiter) throws ProtocolException {
		sendSegmentedWithSize(data, 0, data.length, setDelimiter, 64 * 1024);
	}

	void sendSegmentedRange(byte[] data, int offset, int count, int setDelimiter) throws ProtocolException {
		sendSegmentedWithSize(data, offset, count, setDelimiter, 64 * 1024);
	}

	/**
	 * Returns 0 when not connected. Returns the bytes sent when a file is being sent. Returns 0
	 * when a timeout is configured. Only otherwise does it return the transport's pending input
	 * count.
	 */
	public int getAvailableBytes() {
		synchronized (syncObject) {
			if (connectionState != 2) {
				return 0;
			}
			if (fileMode) {
				return fileByteCount;
			}
			if (getTimeout() != 0) {
				return 0;
			}
			return transport.getPendingBytes();
		}
	}

	public boolean isReadyToSend() {
		return readyToSend;
	}

	/**
	 * The value also becomes the transport's chunk size, here and again in applySocketOptions
	 * after each connect.
	 */
	public void setMaxLineLength(int value) {
		synchronized (syncObject) {
			maxLineLength = value;
			transport.setChunkSize(value);
		}
	}

	public int getMaxLineLength() {
		return maxLineLength;
	}

	/**
	 * Re-runs the buffered data through processInput so it is delivered under the new size at
	 * once. The dispatching flag skips this when called from inside a dispatch.
	 */
	public void setFixedBlockSize(int value) {
		synchronized (syncObject) {
			fixedBlockSize = value;
			if (!dispatching) {
				processInput(EMPTY_BYTES, 0, 0, false);
			}
		}
	}

	public int getFixedBlockSize() {
		return fixedBlockSize;
	}

	public void setKeepAliveEnabled(boolean value) {
		synchronized (syncObject) {
		}
	}

	public void setLinger(boolean value) throws ProtocolException {
		synchronized (syncObject) {
			transport.setLingerEnabled(value);
		}
	}

	public boolean isLinger() {
		return transport.isLingerEnabled();
	}

	public void setLingerTime(int value) throws ProtocolException {
		synchronized (syncObject) {
			transport.setLingerTime(value);
		}
	}

	public int getLingerTime() {
		return transport.getLingerTime();
	}

	public void setReuseAddress(boolean value) throws ProtocolException {
		synchronized (syncObject) {
			transport.setReuseAddress(value);
		}
	}

	public void setTcpNoDelay(boolean value) throws ProtocolException {
		synchronized (syncObject) {
			transport.setTcpNoDelay(value);
		}
	}

	public boolean isTcpNoDelay() {
		return transport.isTcpNoDelay();
	}

	public void setTcpKeepAlive(boolean value) throws ProtocolException {
		synchronized (syncObject) {
			transport.setKeepAlive(value);
		}
	}

	public boolean isTcpKeepAlive() {
		return transport.isKeepAlive();
	}

	public void setKeepAliveTime(int value) throws ProtocolException {
		synchronized (syncObject) {
			transport.setKeepAliveTime(value);
		}
	}

	public int getKeepAliveTime() {
		return transport.getKeepAliveTime();
	}

	public void setKeepAliveInterval(int value) throws ProtocolException {
		synchronized (syncObject) {
			transport.setKeepAliveInterval(value);
		}
	}

	public int getKeepAliveInterval() {
		return transport.getKeepAliveInterval();
	}

	public void setInBufferSize(int value) throws ProtocolException {
		synchronized (syncObject) {
			transport.setReceiveBufferSize(value);
		}
	}

	public int getInBufferSize() {
		return transport.getReceiveBufferSize();
	}

	public void setOutBufferSize(int value) throws ProtocolException {
		synchronized (syncObject) {
			transport.setSendBufferSize(value);
		}
	}

	public int getOutBufferSize() {
		return transport.getSendBufferSize();
	}
	
	void setMaxTransferRate(long value) throws ProtocolException {
		synchronized (syncObject) {
			transport.setMaxBytesPerSecond(value);
		}
	}

	long getMaxTransferRate() {
		return transport.getMaxBytesPerSecond();
	}

	@Override
	public void setTimeout(int value) {
		super.setTimeout(value);
	}

	/**
	 * A proxy is in use only when settings exist, the type is non-zero, and the proxy has not been
	 * disabled by the exception list.
	 */
	public boolean isFirewallEnabled()
	{
		return firewallSettings != null
			&& firewallSettings.getType() != 0
			&& firewallSettings.isEnabled();
	}
	
	/**
	 * Returns a complete header line ending in CRLF, or "" when the setting is empty, so it can be
	 * placed directly into a header block.
	 */
	private String buildUserAgentHeader() {
		String userAgent = firewallSettings.getAutoDetectScript();
		if (!StringUtil.isNullOrEmpty(userAgent)) {
			return "User-Agent: " + userAgent  + "\r\n";
		}
		return "";
	}
	
	/**
	 * The authorization value is used exactly as stored after "Basic ". firewallData goes out
	 * before the closing CRLF, so it lands inside the header block and has to consist of header
	 * lines.
	 */
	private void sendBasicConnect() throws ProtocolException {
		final String CRLF = "\r\n";
		StringBuilder buffer = new StringBuilder();
		buffer.append("CONNECT " + remoteHost + ":" + remotePort + " HTTP/1.0" + CRLF);
		String authorization = firewallSettings.getAuthorization();
		if (authorization.length() > 0) {
			buffer.append("Proxy-Authorization: Basic " + authorization + CRLF);
		}
		buffer.append(buildUserAgentHeader());
		writeRaw(StringUtil.toBytes(buffer.toString()));
		if (firewallData.length > 0) {
			writeRaw(firewallData);
		}
		writeRaw(CRLF_BYTES);
	}

	/**
	 * Until the status line has ended, incoming pieces build up in headerBuffer. The piece that
	 * ends it fixes firewallResponse with the trailing CR removed. After that, an empty line, or a
	 * line starting with CR, ends the headers, and byte 9 of the status line decides the result.
	 * In "HTTP/1.1 200 ..." that byte is '2'. A status line too short to have byte 9 also raises
	 * 118. Every piece is then passed to onRawInput, less the CR that was trimmed.
	 */
	private void processProxyReply(byte[] data, boolean eol) throws ProtocolException {
		int length = data.length;
		if (firewallResponse == null) {
			if (eol) {
				headerBuffer.appendRange2(data, 0, data.length);
				int responseLength = headerBuffer.length();
				if (headerBuffer.byteAt(responseLength - 1) == '\r') {
					responseLength--;
					length--;
				}
				firewallResponse = headerBuffer.slice(0, responseLength);
			} else {
				headerBuffer.appendBytes(data);
			}
		} else if (eol && (data.length == 0 || data[0] == '\r')) {
			try {
				// A 2xx status completes the tunnel, and any other status raises error 118.
				if (firewallResponse[9] == '2') {
					onTunnelEstablished();
				} else {
					throw new ProtocolException(118, "Firewall error. " + StringUtil.decodeCharset(firewallResponse, httpErrorEncoding) + ".");
				}
			} catch (IndexOutOfBoundsException e) {
				throw new ProtocolException(118, "Firewall error. " + StringUtil.decodeCharset(firewallResponse, httpErrorEncoding) + ".");
			}
		}
		if (length == data.length) {
			onRawInput(data);
		} else {
			onRawInput(StringUtil.copyRange(data, 0, length));	
		}
	}

	/**
	 * Type 4 uses "NTLM", and every other type, in practice type 5, uses "Negotiate".
	 */
	private String getAuthMethodName() {
		return firewallSettings.getType() == 4 ? "NTLM" : "Negotiate";
	}

	/**
	 * Creates the authenticator once per client, with the NTLMv2 setting and the server
	 * certificate as channel binding. The Kerberos settings are refreshed on every call. data is
	 * the Base64 challenge from the proxy, which is "" for the first message. The token is
	 * returned as Base64 with CRLFs removed, or as "" when none is produced. Any failure is
	 * wrapped as a ProtocolException with code 0.
	 */
	String buildNtlmAuthHeader(String authMethod, String user, String password, String hostname, String data) {
		if (ntlmAuth == null) {
			ntlmAuth = new NtlmAuthenticator(false, useSystemSspi, extendedProtection);
			ntlmAuth.setNtlmV2(isNtlmV2());
			ntlmAuth.setChannelBindings(getServerCertificate());
		}
		ntlmAuth.setKerberosConfig(kerberosModuleOptions);
		ntlmAuth.setKerberosKeytab(kerberosRealm);
		ntlmAuth.setKerberosPrincipal(kerberosKdc);
		ntlmAuth.setUseSystemCredentials(autoSetKerberosProps);
		try {
			ntlmAuth.setUseNtlmResponse(noLMResponseNtlmV1);
			byte[] authenticatedChallenge = StringUtil.base64Decode(StringUtil.toAsciiBytes(data));
			byte[] authentication = ntlmAuth.getAuthToken(authMethod, user, domain, password, hostname, authenticatedChallenge, nullSessionKey());
			if (authentication == null) {
				return "";
			}
			return StringUtil.toAsciiString(StringUtil.base64Encode(authentication)).replaceAll("\r\n", "");
		} catch (Exception exception) {
			throw new ProtocolException(0, ProtocolException.describe(exception));
		}
	}

	/**
	 * Returns "" until an authenticator exists. Input and output are Base64 text.
	 */
	String ntlmSign(String input, int flag, boolean[] result) {
		if (ntlmAuth == null) {
			return "";
		}
		try {
			byte[] inputBytes = StringUtil.base64Decode(StringUtil.toAsciiBytes(input));
			return StringUtil.toAsciiString(StringUtil.base64Encode(ntlmAuth.sign(inputBytes, flag, result)));
		} catch (Exception exception) {
			throw new ProtocolException(0, ProtocolException.describe(exception));
		}
	}
	
	String ntlmVerify(byte[] input, int flag, boolean result) {
		NtlmAuthenticator auth = ntlmAuth;
		if (auth == null) {
			return "";
		}
		try {
			return StringUtil.toAsciiString(StringUtil.base64Encode(auth.unsealEmpty(input, flag, result))).replaceAll("\r\n", "");
		} catch (Exception exception) {
			throw new ProtocolException(0, ProtocolException.describe(exception));
		}
	}

	/**
	 * First signs the direction text and discards the result. It then prefixes the input with four
	 * bytes, the first set to 1, and returns ntlmVerify of that. For example, "ab" becomes
	 * {1,0,0,0,'a','b'}.
	 */
	String buildDigestSignature(String direction, String input) {
		if (ntlmAuth == null) {
			return "";
		}
		ntlmSign(direction, 0, new boolean[1]);
		byte[] stringBytes = StringUtil.toBytes(input);
		byte[] extendedBytes = new byte[stringBytes.length + 4];
		extendedBytes[0] = 0x1;
		System.arraycopy(stringBytes, 0, extendedBytes, 4, stringBytes.length);
		return ntlmVerify(extendedBytes, 0, true);
	}
	
	protected void writeRaw(byte[] value) {
		transport.send(value);
	}

	/**
	 * Sends the first NTLM or Negotiate message, built from an empty challenge. Unlike the basic
	 * tunnel, the header block is already closed here, so firewallData follows the blank line.
	 * Stage 1 makes handleNtlmProxyReply expect the status line.
	 */
	private void sendNtlmConnect() throws ProtocolException {
		final String CRLF = "\r\n";
		String ntlmAuthHeader = buildNtlmAuthHeader(getAuthMethodName(), firewallSettings.getUser(), firewallSettings.getPassword(), getRemoteHost(), "");
		onLog(2, getNtlmLog(), "Info");
		StringBuilder buffer = new StringBuilder();
		buffer.append("CONNECT " + remoteHost + ":" + remotePort + " HTTP/1.0" + CRLF
			+ "Proxy-Authorization: " + getAuthMethodName() + " " + ntlmAuthHeader + CRLF
			+ "Proxy-Connection: Keep-Alive" + CRLF
			+ buildUserAgentHeader()
			+ CRLF);
		writeRaw(StringUtil.toBytes(buffer.toString()));
		if (firewallData.length > 0) {
			writeRaw(firewallData);
		}
		firewallStage = 1;
	}

	/**
	 * The first request carries no credentials. The proxy is expected to answer with a Digest
	 * challenge, which handleDigestProxyReply answers in stage 4.
	 */
	private void sendDigestConnect() throws ProtocolException {
		final String CRLF = "\r\n";
		StringBuilder buffer = new StringBuilder();
		buffer.append("CONNECT " + remoteHost + ":" + remotePort + " HTTP/1.0" + CRLF
			+ "Host: " + remoteHost + ":" + remotePort + CRLF
			+ "Content-Length: 0" + CRLF
			+ "Proxy-Connection: Keep-Alive" + CRLF
			+ "Pragma: no-cache" + CRLF
			+ buildUserAgentHeader()
			+ CRLF);
		writeRaw(StringUtil.toBytes(buffer.toString()));
		if (firewallData.length > 0)
		{
			writeRaw(firewallData);
		}
		firewallStage = 1;
	}

	// stages: 1 status line, 2 headers, 3 body, 4 send credentials, 5 final status, 6 done, 7 chunk size
	private void handleDigestProxyReply(byte[] data, boolean eol) {
		// In line mode, pieces are collected until an end of line arrives, so each stage sees one
		// whole line.
		final String CRLF = "\r\n";
		inputBuffer.appendBytes(data);
		if (!eol && transport.isLineMode()) {
			return;
		}
		switch (firewallStage) {
			// 401 and 407 lead on to the challenge headers. A 2xx status means the proxy needs no
			// credentials, so the tunnel completes at once with the saved framing restored. Any
			// other status closes the connection and raises 118.
			case 1: {
				String responseLine = inputBuffer.decode();
				int spaceIndex1 = responseLine.indexOf(" ") + 1;
				int spaceIndex2 = responseLine.indexOf(" ", spaceIndex1);
				String statusText = responseLine.substring(spaceIndex1, spaceIndex2);
				String reasonPhrase = responseLine.substring(spaceIndex2 + 1);
				int statusCode = Integer.parseInt(statusText.trim());
				if (statusCode != 401 && statusCode != 407 && statusText.charAt(0) != '2') {
					openConnection(false, false);
					onError(118, responseLine);
					String errorDesc = "Firewall error while attempting digest authentication. Expected 401 or 407 but got: " + statusCode + " " + reasonPhrase;
					throw new ProtocolException(118, errorDesc);
				}
				inputBuffer.reset();
				if (statusText.charAt(0) == '2') {
					firewallStage = 6;
					transport.setLineMode(savedLineMode);
					transport.setDelimiter(savedDelimiter);
					onTunnelEstablished();
				} else {
					firewallStage = 2;
				}
				break;
			}
			// An empty line ends the headers. In chunked mode stage 7 reads the first chunk size.
			// Otherwise the transport switches to raw reads for the body.
			case 2: {
				String headerLine = inputBuffer.decode();
				if (headerLine.length() == 0) {
					if (chunked) {
						firewallStage = 7;
						break;
					}
					firewallStage = 3;
					transport.setLineMode(false);
					transport.setDelimiter(EMPTY_BYTES);
					if (contentLength == 0) {
						// With no body, this recursive call enters stage 3 with 0 bytes, finds 0
						// >= 0, and falls through to stage 4, which sends the credentials at once.
						handleDigestProxyReply(EMPTY_BYTES, true);
					}
				}
				String headerName = MimeHeaders.nameOf(headerLine);
				String headerValue = MimeHeaders.extractValue(headerLine);
				if (headerName.equalsIgnoreCase("Content-Length")) {
					contentLength = Integer.parseInt(headerValue.trim());
					bytesReceived = 0;
					chunked = false;
				} else if (headerName.equalsIgnoreCase("Proxy-Authenticate")) {
					if (headerValue.toLowerCase().trim().startsWith("digest")) {
						digestAuth.parseChallenge(headerValue);
					}
				} else if (headerName.equalsIgnoreCase("Transfer-Encoding") && headerValue.length() > 0
					&& headerValue.equalsIgnoreCase("Chunked")) {
					chunked = true;
				}
				break;
			}
			// Counts body bytes until Content-Length is reached. In chunked mode, a chunk that is
			// still short adds 2 to the count and waits, and once it has been counted through,
			// stage 7 reads the next size.
			case 3:
				bytesReceived += data.length;
				if (!chunked && bytesReceived < contentLength) {
					break;
				}
				if (chunked) {
					if (bytesReceived < contentLength) {
						bytesReceived += 2;
						break;
					}
					firewallStage = 7;
					break;
				}
				firewallStage = 4;
				// the challenge body is complete, answer it
			case 4: {
				digestAuth.setCredentials(firewallSettings.getUser(), firewallSettings.getPassword());
				digestAuth.setRequest("CONNECT", getRemoteHost() + ":" + getRemotePort(), EMPTY_BYTES);
				String header = digestAuth.getAuthorizationHeader();

				writeRaw(StringUtil.toBytes("CONNECT " + getRemoteHost() + ":" + getRemotePort() + " HTTP/1.0" + CRLF
					+ "Content-Length: 0" + CRLF
					+ "Proxy-Connection: Keep-Alive" + CRLF
					+ "Pragma: no-cache" + CRLF
					+ "Proxy-Authorization: " + header + CRLF
					+ buildUserAgentHeader()
					+ CRLF));
				firewallStage = 5;
				break;
			}
			// Only a 2xx status completes the tunnel, and it restores the framing saved before the
			// handshake. Anything else closes the connection, raises an error event, and throws
			// 118.
			case 5: {
				String responseLine = inputBuffer.decode();
				int spaceIndex1 = responseLine.indexOf(" ") + 1;
				int spaceIndex2 = responseLine.indexOf(" ", spaceIndex1);
				String statusText = responseLine.substring(spaceIndex1, spaceIndex2);
				String reasonPhrase = responseLine.substring(spaceIndex2 + 1);
				if (statusText.charAt(0) != '2') {
					openConnection(false, false);
					onError(118, headerBuffer.decode());
					String errorDesc = "Firewall error after digest authentication. Expected a status code beginning with 2 but got: " + statusText + " " + reasonPhrase;
					throw new ProtocolException(118, errorDesc);
				}
				inputBuffer.reset();
				firewallStage = 6;
				transport.setLineMode(savedLineMode);
				transport.setDelimiter(savedDelimiter);
				onTunnelEstablished();
				break;
			}
			// The line is a hexadecimal chunk size. For example, "1a" means 26 bytes. Size 0 marks
			// the last chunk, so the transport returns to raw reads and stage 4 answers on the
			// next delivery. A line that cannot be parsed raises 118.
			case 7:
				try {
					int len = Integer.parseInt(inputBuffer.decode().trim(), 16);
					contentLength = len;
					bytesReceived = 0;
					if (len == 0) {
						transport.setLineMode(false);
						transport.setDelimiter(EMPTY_BYTES);
						firewallStage = 4;
					} else {
						firewallStage = 3;
					}
				} catch (Exception e) {
					String errorDesc = "Failed to parse trunked length: " + ProtocolException.describe(e);
					throw new ProtocolException(118, errorDesc);
				}
				break;
			default:
				break;
		}
		inputBuffer.reset();
	}
	
	// stages: 1 status line, 2 headers, 3 body, 4 final status, 5 trailing headers, 6 chunk size
	private void handleNtlmProxyReply(byte[] data, boolean eol) {
		final String CRLF = "\r\n";
		inputBuffer.appendBytes(data);
		if (!eol && transport.isLineMode()) {
			return;
		}
		switch (firewallStage) {
			case 1: {
				String responseLine = inputBuffer.decode();
				int spaceIndex1 = responseLine.indexOf(" ") + 1;
				int spaceIndex2 = responseLine.indexOf(" ", spaceIndex1);
				String statusText = responseLine.substring(spaceIndex1, spaceIndex2);
				String reasonPhrase = responseLine.substring(spaceIndex2 + 1);
				int statusCode = Integer.parseInt(statusText.trim());
				if (statusCode != 401 && statusCode != 407 && statusText.charAt(0) != '2') {
					openConnection(false, false);
					onError(118, responseLine);
					String errorDesc = "Firewall error while attempting NTLM authentication. Expected 401 or 407 but got: " + statusCode + " " + reasonPhrase;
					throw new ProtocolException(118, errorDesc);
				}
				inputBuffer.reset();
				// A 2xx status needs no authentication, so stage 5 only skips the remaining
				// headers.
				firewallStage = (statusText.charAt(0) != '2') ? 2 : 5;
				return;
			}
			case 2: {
				String headerLine = inputBuffer.decode();
				String headerName = MimeHeaders.nameOf(headerLine);
				String headerValue = MimeHeaders.extractValue(headerLine);

				if (headerName.equalsIgnoreCase("Content-Length")) {
					contentLength = Integer.parseInt(headerValue.trim());
					bytesReceived = 0;
				} else if (headerName.equalsIgnoreCase("Proxy-Authenticate")) {
					// Keeps the token after the method name and its space. For example, "NTLM abc"
					// stores "abc" for the second CONNECT.
					String authMethod = getAuthMethodName();
					if (headerValue.length() > authMethod.length() + 1) {
						headerBuffer.appendBytes(StringUtil.toBytes(headerValue.substring(authMethod.length() + 1)));
					}
				} else if (headerName.equalsIgnoreCase("Transfer-Encoding") && headerValue.length() > 0
					&& headerValue.equalsIgnoreCase("Chunked")) {
					chunked = true;
				}
				// The blank line ends the headers. Chunked bodies go to stage 6 for the size line,
				// and others switch to raw reads in stage 3.
				if (eol && data.length == 0) {
					firewallStage = chunked ? 6 : 3;
					if (firewallStage == 3) {
						transport.setDelimiter(EMPTY_BYTES);
						transport.setLineMode(false);
					}
				}
				inputBuffer.reset();
				// an empty body is complete right away
				if (firewallStage == 3 && contentLength == 0) {
					break;
				}
				return;
			}
			case 3:
				break;
			case 4: {
				String responseLine = inputBuffer.decode();
				int spaceIndex1 = responseLine.indexOf(" ") + 1;
				int spaceIndex2 = responseLine.indexOf(" ", spaceIndex1);
				String statusText = responseLine.substring(spaceIndex1, spaceIndex2);
				String reasonPhrase = responseLine.substring(spaceIndex2 + 1);
				if (statusText.charAt(0) != '2') {
					openConnection(false, false);
					onError(118, headerBuffer.decode());
					String errorDesc = "Firewall error after NTLM authentication. Expected a status code beginning with 2 but got: " + statusText + " " + reasonPhrase;
					throw new ProtocolException(118, errorDesc);
				}
				inputBuffer.reset();
				firewallStage = 5;
				return;
			}
			case 5:
				inputBuffer.reset();
				if (eol && data.length == 0) {
					transport.setLineMode(savedLineMode);
					transport.setDelimiter(savedDelimiter);
					onTunnelEstablished();
				}
				return;
			case 6:
				if (inputBuffer.length() > 0) {
					contentLength = Integer.parseInt(inputBuffer.decode().trim(), 16);
					bytesReceived = 0;
					firewallStage = 3;
					transport.setDelimiter(EMPTY_BYTES);
					transport.setLineMode(false);
				}
				inputBuffer.reset();
				return;
			default:
				return;
		}
		// Counts the raw body bytes. Once the body or chunk is complete, the transport goes back
		// to CRLF lines. A chunk with a non-zero size waits for the next size line. Otherwise the
		// second CONNECT, carrying the authenticate token, goes out, the body counters reset, and
		// stage 4 waits for the final status.
		bytesReceived += inputBuffer.length();
		inputBuffer.reset();
		if (bytesReceived >= contentLength) {
			transport.setDelimiter(CRLF_BYTES);
			transport.setLineMode(true);
			if (chunked && contentLength > 0) {
				firewallStage = 6;
			} else {
				String ntlmAuthenticate = buildNtlmAuthHeader(getAuthMethodName(), firewallSettings.getUser(), firewallSettings.getPassword(), getRemoteHost(), headerBuffer.decode());
				writeRaw(StringUtil.toBytes(
					"CONNECT " + getRemoteHost() + ":" + getRemotePort() + " HTTP/1.0" + CRLF
					+ "Proxy-Authorization: " + getAuthMethodName() + " " + ntlmAuthenticate + CRLF
					+ "Proxy-Connection: Keep-Alive" + CRLF
					+ buildUserAgentHeader()
					+ CRLF));
				chunked = false;
				contentLength = 0;
				bytesReceived = 0;
				firewallStage = 4;
			}
		}
	}


	/**
	 * SOCKS4 carries only an IPv4 address, so a host name is resolved locally first and remoteHost
	 * is replaced by the resolved text. The packet is version 4, command 1, the port in
	 * big-endian, four address bytes, the user id, and a terminating zero, for user length + 9
	 * bytes in all. For example, port 8080 is encoded as 0x1F, 0x90.
	 */
	private void sendSocks4Connect() throws ProtocolException {
		byte[] addressBytes = encodeSocksAddress(remoteHost);
		if (addressBytes[0] != 0x1) {
			try {
				remoteHost = NetworkUtils.resolveHostAddress(remoteHost, isUseIpv6());
				addressBytes = encodeSocksAddress(remoteHost);
			} catch (Exception e) {
				throw new ProtocolException(118, "Firewall error. Only resolved ip addresses are accepted.");
			}
		}
		byte[] userBytes = StringUtil.toBytes(firewallSettings.getUser());
		byte[] requestPacket = new byte[userBytes.length + 9];

		// command (connect)
		requestPacket[0] = 0x4;
		requestPacket[1] = 0x1;
		requestPacket[2] = (byte)(remotePort >> 8);
		requestPacket[3] = (byte)(remotePort & 0xff);

		// ip address
		System.arraycopy(addressBytes, 1, requestPacket, 4, 4);

		// user id
		System.arraycopy(userBytes, 0, requestPacket, 8, userBytes.length);

		// fill next parameter with a 0x00
		requestPacket[requestPacket.length - 1] = 0x00;
		writeRaw(requestPacket);
	}

	/**
	 * The transport delivers 8-byte chunks during this handshake, so data is the whole reply. Its
	 * second byte is the status, and 90 means granted.
	 */
	private void handleSocks4Reply(byte[] data, boolean eol) throws ProtocolException {
		if (data[1] == 90) {
			onTunnelEstablished();
		} else {
			String errorDesc = "";
			try {
				errorDesc = (int)data[1] + ": " + identdErrorMessages[data[1] - 90];
			} catch (ArrayIndexOutOfBoundsException e) {
				errorDesc = (int)data[1] + ": <not known>";
			}
			throw new ProtocolException(118, "Firewall error. " + errorDesc + ".");
		}
	}

	private void sendSocks4aConnect() throws ProtocolException {
		byte[] userBytes = StringUtil.toBytes(firewallSettings.getUser());
		byte[] hostBytes = StringUtil.toBytes(remoteHost);
		int dnsLength = hostBytes.length;
		byte[] requestPacket = new byte[8 + userBytes.length + 1 + dnsLength + 1];

		// command (connect)
		requestPacket[0] = 0x4;
		requestPacket[1] = 0x1;
		requestPacket[2] = (byte)(remotePort >> 8);
		requestPacket[3] = (byte)(remotePort & 0xff);

		// ip address 0.0.0.1 asks the server to resolve the host name
		requestPacket[4] = requestPacket[5] = requestPacket[6] = 0x0;
		requestPacket[7] = 0x1;

		// user id
		System.arraycopy(userBytes, 0, requestPacket, 8, userBytes.length);

		// fill next parameter with a 0x00
		requestPacket[8 + userBytes.length] = 0x00;

		// dns
		System.arraycopy(hostBytes, 0, requestPacket, 8 + userBytes.length + 1, dnsLength);

		// fill next parameter with a 0x00
		requestPacket[requestPacket.length - 1] = 0x00;
		writeRaw(requestPacket);
	}
	
	/**
	 * SOCKS5 greeting that offers two methods: 0 (no authentication) and 2 (user name and
	 * password). The proxy's two-byte choice arrives in stage 1.
	 */
	private void sendSocks5AuthRequest() throws ProtocolException {
		byte[] requestPacket = new byte[4];

		requestPacket[0] = 0x5;
		requestPacket[1] = 0x2;
		requestPacket[2] = 0x0;
		requestPacket[3] = 0x2;
		writeRaw(requestPacket);
	}

	/**
	 * Version 1 user and password subnegotiation, with each field preceded by a one-byte length.
	 */
	private void sendSocks5UserPass() throws ProtocolException {
		byte[] userBytes = StringUtil.toBytes(firewallSettings.getUser());
		byte[] passBytes = StringUtil.toBytes(firewallSettings.getPassword());
		byte[] userNamePacket = new byte[userBytes.length + 3 + passBytes.length];

		userNamePacket[0] = 0x1;
		userNamePacket[1] = (byte)userBytes.length;
		System.arraycopy(userBytes, 0, userNamePacket, 2, userBytes.length);
		userNamePacket[2 + userBytes.length] = (byte)passBytes.length;
		System.arraycopy(passBytes, 0, userNamePacket, 3 + userBytes.length, passBytes.length);
		writeRaw(userNamePacket);
	}

	// first byte: 0x1 for an ipv4 address, 0x3 for a domain name
	private byte[] encodeSocksAddress(String host) {
		byte[] data;
		StringTokenizer st = new StringTokenizer(host, ".");
		int index = 1;
		data = new byte[5];
		data[0] = 0x1;
		while (st.hasMoreTokens()) {
			if (index <= 4) {
				try {
					int octet = Integer.parseInt(st.nextToken().trim());
					data[index++] = (byte)octet;
				} catch (NumberFormatException nfe) {
					index = 6;
					break;
				}
			} else {
				index = 6;
				break;
			}
		}
		if (index == 1 || index == 6) {
			byte domainLength = (byte)host.length();
			data = new byte[domainLength + 1 + 1];
			data[0] = 0x3;
			data[1] = domainLength;
			System.arraycopy(StringUtil.toBytes(host), 0, data, 2, domainLength);
		}
		return data;
	}
	
	/**
	 * Reply headers are read in 5-byte chunks. In listener mode, the local and remote endpoints
	 * are cleared so that parseSocks5Address can tell the first BIND reply from the second.
	 * Otherwise a CONNECT is sent for the configured target.
	 */
	private void sendSocks5Request() throws ProtocolException {
		pendingSocksAddress = null;
		transport.setChunkSize(5);
		if (firewallListener) {
			localHost = "";
			localPort = 0;
			remoteHost = "";
			remotePort = 0;
			sendSocks5ConnectDomain();
		} else {
			sendSocks5ConnectIp();
		}
	}

	private void sendSocks5ConnectIp() throws ProtocolException {
		byte[] addressBytes = encodeSocksAddress(remoteHost);
		byte[] requestPacket = new byte[5 + addressBytes.length];
		requestPacket[0] = 0x5;
		requestPacket[1] = 0x1;
		requestPacket[2] = 0x0;				// RESERVED
		System.arraycopy(addressBytes, 0, requestPacket, 3, addressBytes.length);
		requestPacket[3 + addressBytes.length] = (byte)(remotePort >> 8);
		requestPacket[4 + addressBytes.length] = (byte)(remotePort & 0xff);
		writeRaw(requestPacket);
	}

	/**
	 * A BIND request with an empty domain and port 0, which leaves the choice of address to the
	 * proxy.
	 */
	private void sendSocks5ConnectDomain() throws ProtocolException {
		byte[] addressBytes = encodeSocksAddress("");
		byte[] requestPacket = new byte[5 + addressBytes.length];
		requestPacket[0] = 0x5;
		requestPacket[1] = 0x2;				// BIND request
		requestPacket[2] = 0x0;				// RESERVED
		System.arraycopy(addressBytes, 0, requestPacket, 3, addressBytes.length);
		requestPacket[3 + addressBytes.length] = 0x0;
		requestPacket[4 + addressBytes.length] = 0x0;
		writeRaw(requestPacket);
	}

	/**
	 * The first 5 reply bytes end with the address type and the first byte of the address. For
	 * IPv4, that byte is the first octet, and 3 octets and 2 port bytes remain, making 5. For a
	 * domain, it is the length, so length + 2 bytes remain. For IPv6, 15 address bytes and 2 port
	 * bytes remain, making 17. The chunk size is set so the next delivery is exactly the rest.
	 */
	private void handleSocks5Address(byte addressType, byte addressLength) throws ProtocolException {
		String address;
		byte nextLength;
		switch (addressType) {
			case 0x1:	// IP ADDRESS
				address = (addressLength & 0xFF) + ".";
				nextLength = 5;
				break;
			case 0x3:	// DOMAIN NAME
				nextLength = (byte)(addressLength + 2);
				address = "";
				break;
			case 0x4:	// IP V6 ADDRESS
				address = StringUtil.byteToHex(addressLength) + ":";
				nextLength = 17;
				break;
			default:
				throw new ProtocolException(118, "Firewall error. " + StringUtil.toPrintable(firewallResponse) + ".");
		}
		if (firewallListener) {
			pendingSocksAddress = address;
		}
		firewallStage = 4;
		transport.setChunkSize(nextLength);
	}

	private void parseSocks5Address(byte[] parts) throws ProtocolException {
		int port = 0;
		if (pendingSocksAddress == null) {
			onTunnelEstablished();
			return;
		}
		try {
			int partIndex = 0;
			if (pendingSocksAddress.endsWith(".")) {
				pendingSocksAddress += (parts[0] & 0xFF) + "." + (parts[1] & 0xFF) + "." + (parts[2] & 0xFF);
				partIndex = 3;
			} else if (pendingSocksAddress.length() == 0) {
				partIndex = parts.length - 2;
				pendingSocksAddress = StringUtil.bytesToString(parts, 0, partIndex);
			} else {
				for (; partIndex < 15; partIndex++) {
					pendingSocksAddress += StringUtil.byteToHex(parts[partIndex]);
					if (partIndex < 14) {
						pendingSocksAddress += ":";
					}
				}
			}
			port = ((parts[partIndex] & 0xFF) << 8) | (parts[partIndex + 1] & 0xFF);
		} catch (Exception ex) {
			throw new ProtocolException(118, "Firewall error. " + StringUtil.toPrintable(firewallResponse) + ".");
		}
		if (localHost.length() == 0) {
			localHost = pendingSocksAddress;
			localPort = port;
			firewallStage = 3;
		} else {
			remoteHost = pendingSocksAddress;
			remotePort = port;
			onTunnelEstablished();
		}
		pendingSocksAddress = null;
	}

	// stages: 1 method selection, 2 user/password, 3 request reply, 4 bound address
	private void handleSocksReply(byte[] data, boolean eol) throws ProtocolException {
		switch (firewallStage) {
			case 1:
				if (data[1] == 0x2) {
					firewallStage = 2;
					sendSocks5UserPass();
				} else if (data[1] == 0x0) {
					firewallStage = 3;
					sendSocks5Request();
				} else if (data[1] == (byte)0xFF) {
					firewallStage = 0;
					throw new ProtocolException(118, "Firewall error. Authentication method not accepted by server.");
				} else {
					throw new ProtocolException(118, "Firewall error. " + "Authentication method not accepted by server.");
				}
				break;
			case 2:
				if (data[1] != 0x0) {
					throw new ProtocolException(118, "Firewall error. " + "User " + firewallSettings.getUser() + " not accepted.");
				}
				firewallStage = 3;
				sendSocks5Request();
				break;
			case 3:
				if (data[1] == 0x0) {
					handleSocks5Address(data[3], data[4]);
				} else {
					String errorDesc = "";
					try {
						errorDesc = (int)data[1] + ": " + socksReplyMessages[data[1]];
					} catch (ArrayIndexOutOfBoundsException e) {
						errorDesc = (int)data[1] + ": Unassigned";
					}
					throw new ProtocolException(118, "Firewall error." + errorDesc + ".");
				}
				break;
			case 4:
				parseSocks5Address(data);
				break;
		}
	}

	private void applySocketOptions() {
		// reapply the line settings
		transport.setDelimiter(eol);
		transport.setChunkSize(maxLineLength);
		transport.setLineMode(singleLineMode);
	}

	/**
	 * A connect error is reported through a status event, setError and onConnectComplete. On
	 * success, the transport's framing is saved and each proxy type starts with the framing its
	 * replies need: a double CRLF delimiter for HTTP, 8-byte chunks for SOCKS4 and SOCKS4A, 2-byte
	 * chunks for the SOCKS5 method reply, and line mode for NTLM and Digest. A failed handshake
	 * step sets the error, returns to state 0 when a caller is waiting, and closes the transport.
	 */
	void onSocketConnected(ProtocolException error) {
		if (error != null) {
			notifyStatusWithError("Remote host disconnected.", error);
			setError(error);
			onConnectComplete(error);
			return;
		}
		updatePollTime();
		openRecord();
		try {
			if (firewallSettings != null && firewallSettings.getType() != 0 && firewallSettings.isEnabled()) {
				savedLineMode = transport.isLineMode();
				savedDelimiter = transport.getDelimiter();
				
				transport.setLineMode(false);
				// process the firewall for each type
				switch (firewallSettings.getType()) {
					case 1:	// HTTP tunnel
						transport.setDelimiter(DOUBLE_CRLF_BYTES);
						headerBuffer.reset();
						firewallResponse = null;
						sendBasicConnect();
						break;
					case 2:	// SOCKS4
						transport.setDelimiter(EMPTY_BYTES);
						transport.setChunkSize(8);
						sendSocks4Connect();
						break;
					case 3:	// SOCKS5
						firewallStage = 1;
						transport.setDelimiter(EMPTY_BYTES);
						transport.setChunkSize(2);
						sendSocks5AuthRequest();
						break;
					case 4:	// NTLM tunnel
					case 5:	// Negotiate tunnel
						transport.setLineMode(true);
						headerBuffer.reset();
						firewallResponse = null;
						sendNtlmConnect();
						break;
					case 8:	// digest tunnel
						transport.setLineMode(true);
						headerBuffer.reset();
						firewallResponse = null;
						digestAuth.reset();
						sendDigestConnect();
						break;
					case 10:	// SOCKS4A
						transport.setDelimiter(EMPTY_BYTES);
						transport.setChunkSize(8);
						sendSocks4aConnect();
						break;
				}
			} else {
				onTunnelEstablished();
			}
		} catch (ProtocolException exc) {
			setError(exc);
			if (connectPhase == 1) {
				connectionState = 0;
			}
			try {
				transport.close(false, false);
			} catch (ProtocolException ignored) {
			}
		}
	}

	/**
	 * Input is ignored once an error is stored. Before connect completes, proxy replies go to the
	 * handler for the proxy type, and every type except HTTP also passes them to onRawInput first.
	 * After connect, a pending read collects the data, and other data goes to the output stream.
	 * In both cases the data is then delivered as fixed blocks or as a DataIn event.
	 */
	void onDataReceived(byte[] line, boolean eol) {
		if (error != null) {
			return;
		}
		boolean connected = connectionState == 2;
		if (! connected) {
			try {
				if (firewallSettings != null && firewallSettings.getType() != 0 && firewallSettings.isEnabled()) {
					if (firewallSettings.getType() != 1) {
						onRawInput(line);
					}
					switch (firewallSettings.getType()) {
						case 1:
							processProxyReply(line, eol);
							break;
						case 2:
						case 10:
							handleSocks4Reply(line, eol);
							break;
						case 3:
							handleSocksReply(line, eol);
							break;
						case 4:
						case 5:
							handleNtlmProxyReply(line, eol);
							break;
						case 8:
							handleDigestProxyReply(line, eol);
							break;
					}
				} else {
					// wait until the connection completes, then deliver the data
					Socket socket = transport.getSocket();
					while (true) {
						if (socket != transport.getSocket()) {
							return;
						}
						if (connectionState == 3) {
							return;
						}
						NetworkUtils.waitFor(syncObject, 100);
						if (connectionState == 2) {
							break;
						}
					}
					onDataReceived(line,eol);
				}
			} catch (ProtocolException exc) {
				setError(exc);
				if (connectPhase == 1) {
					connectionState = 0;
				}
				try {
					transport.close(false, false);
				} catch (ProtocolException ignored) {
				}
			}
		} else {
			if (responseText == null) {
				// An end of line, or reaching expectedResponseLength, completes the read, decoded
				// with responseEncoding when one is set. Reading then stops, so that no later data
				// is mixed into the next response.
				inputBuffer.appendRange(line, 0, reduceMemoryAllocation ? reducedMemoryLength : line.length);

				if (eol || (expectedResponseLength > 0 && inputBuffer.length() >= expectedResponseLength)) {
					if (responseEncoding == null) {
						responseText = inputBuffer.toString();
					} else {
						responseText = StringUtil.decodeCharset(inputBuffer.toArray(), responseEncoding);
					}
					inputBuffer.reset();
					setReadEnabled(false);
				}
			} else {
				try {
					if (outputStream != null) {
						outputStream.write(line, 0, reduceMemoryAllocation ? reducedMemoryLength : line.length);
					}
				} catch (Exception e) {
					setError(e);
				}
			}
			if (fixedBlockSize > 0) {
				processInput(line, 0, reduceMemoryAllocation ? reducedMemoryLength : line.length, eol);
			} else {
				fireDataInEvent(line, eol);
			}
		}
	}

	/**
	 * A failure while connecting is reported as a connect failure, with 32000 when no error was
	 * stored. A drop from connected or disconnecting is reported as a disconnect. A client that
	 * was already closed raises nothing.
	 */
	void onDisconnected(ProtocolException exception) {
		if (exception != null) {
			setError(exception);
		}
		closeRecord();
		sslState = 0;
		int oldState = connectionState;
		if (oldState == 1) {
			onConnectComplete(error == null ? new ProtocolException(32000, "Could not establish connection.") : error);
		} else if (oldState != 0) {
			onDisconnectComplete(error);
		}
		if (firewallSettings != null) {
			firewallSettings.setConnected(false);
		}
	}

	void onTransportError(ProtocolException ex) {
		if (connectionState == 2) {
			onSocketAttached(ex);
		}
	}

	/**
	 * In sslMode 1 the client is ready only after the handshake. In other modes it is ready as
	 * soon as it is connected.
	 */
	void onReadyToSend() {
		if (sslMode == 1 ? sslState == 3 : connectionState == 2) {
			markReadyToSend();
		}
	}
	
	void clearReadyToSend() {
		readyToSend = false;
	}

	/**
	 * On the platform path, the provider receives the certificates, CA list and CRL setting and
	 * wraps the socket. A saved session is passed only when reuseSslSession is set, and the method
	 * returns true at once if the socket is already wrapped. On the internal path, a DataFilter is
	 * built from every TLS setting and installed as the transport's data handler, so the handshake
	 * runs on the existing stream. Both paths wait up to timeout seconds, for example 20 seconds
	 * is 20000 ms, for sslState 3 or for a change of state, and throw if the connection closed in
	 * that time.
	 */
	private boolean establishSsl(int timeout) throws ProtocolException {
		synchronized (syncObject) {
			if (!isUsingMasterThread()) {
				if (sslProvider == null) {
					setCertSubject(certSubject);
				}
				sslProvider.setClientCertificate(sslCertificate);
				sslProvider.setAcceptedServerCert(acceptServerCert);
				sslProvider.setServerCaCerts(serverCaCerts);
				sslProvider.setCheckCrl(checkCrl);
				Socket oldSocket = transport.getSocket();
				if (sslProvider.isSslSocket(oldSocket)) {
					return true;
				}
				Object trustObject = this.reuseSslSession ? sslTrustObject : null;
				transport.configureSocket(oldSocket, true);
				transport.closeReader(true);
				if (trustObject != null) {
					sslProvider.onSessionReady(sslSessionObject);
				}
				
				Socket newSocket = sslProvider.connectSocket(oldSocket, getRemoteHost(), sslClientMode, false, isPreferClientAuth(), hasSslTrustObject, trustObject, sslSystemPrompt);
				if (sslProvider.getError() != null) {
					throw sslProvider.getError();
				}
				fireSSLStatus("Using platform security API.");
				if (timeout > 0) {
					// wait for the handshake to finish
					long endTime = System.currentTimeMillis() + timeout * 1000;
					int oldState = connectionState;
					while (sslState != 3 && oldState == connectionState) {
						waitFor((int)(endTime - System.currentTimeMillis()));
					}
					if (connectionState == 0) {
						if (sslProvider.getError() != null) {
							throw sslProvider.getError();
						}
						throw new ProtocolException(32000, "Remote host disconnected during SSL negotiation.");
					}
				}
				// True only when the transport now uses the socket the provider returned.
				// finishConnect completes the connect only then.
				return newSocket == transport.getSocket();
			}
			validateCipherSuites(true, sslCipherSuites);
			DataFilter filter = new DataFilter(sslClientMode, getHandshakeFlags());
			filter.setAllowPlatformAes(allowPlatformAes);
			filter.setTls12SignatureAlgorithms(tls12SignatureAlgorithms);
			filter.setTls12SupportedGroups(tls12SupportedGroups);
			filter.setTls13SignatureAlgorithms(tls13SignatureAlgorithms);
			filter.setTls13SupportedGroups(tls13SupportedGroups);
			filter.setTls13KeyShareGroups(tls13KeyShareGroups);
			filter.setAlpnExtension(alpnExtension);
			filter.setSslExtensions(sslExtensions);
			filter.setAllowWeakDHKeys(allowWeakDHKeys);
			filter.setBufferSize(sslBufferSize);
			filter.setLogPackets(logSslPackets);
			filter.setOwner(this);
			filter.setCaCerts(caCerts);
			filter.setServerCaCerts(serverCaCerts);
			filter.setCheckCrl(checkCrl);
			filter.setCertificate(sslCertificate);
			filter.setPreferClientAuth(isPreferClientAuth());
			filter.setSessionId(userObject);
			filter.setCertStore(certStore);
			filter.setEnabledProtocols(sslEnabledProtocols);
			// The name sent to the server is the remote host in client mode and the local host in
			// server mode.
			filter.setServerName(sslClientMode ? getRemoteHost() : getLocalHost()); 
			filter.setReuseSession(reuseSslSession);
			filter.setIncludeCertChain(isUsingMasterThread() ? includeCertChain : includeCertChainSet);
			filter.setCipherSuites(sslCipherSuites);
			filter.setEnableRenegotiation(sslEnableRenegotiation);
			
			fireSSLStatus("Using internal security API.");
			if (ProviderSettings.useFipsApi) {
				fireSSLStatus("Using FIPS compliant API (BCFIPS provider).");
			}
			
			transport.setDataHandler(filter);
			if (timeout > 0) {
				// wait for the handshake to finish
				long endTime = System.currentTimeMillis() + timeout * 1000;
				int oldState = connectionState;
				while (sslState != 3 && oldState == connectionState) {
					waitFor((int)(endTime - System.currentTimeMillis()));
				}
				if (connectionState == 0) {
					if (filter.error != null) {
						throw filter.error;
					}
					throw new ProtocolException(32000, "Remote host disconnected during SSL negotiation.");
				}
			}
			negotiatedSession = filter.getNegotiatedSession();
			return true;
		}
	}

	/**
	 * "*" skips the check, in any letter case. Otherwise each semicolon-separated name must map to
	 * a positive suite id. For example, "A;B" with an unknown B fails with 202 naming B. Nothing
	 * is checked when jre5Compatible is false.
	 */
	public static void validateCipherSuites(boolean jre5Compatible, String ciphers) {
		if (StringUtil.equalsIgnoreCase(ciphers.trim(), "*")) {
			return;
		}
		String[] list = StringUtil.split(ciphers, ";", true);
		for (int i = 0; i < list.length; i++) {
			if (jre5Compatible && CipherSuiteComparator.getSuiteId(list[i], ProviderSettings.useFipsApi) <= 0) {
				throw new ProtocolException(202, "Invalid SSLEnabledCipherSuites Value: " + list[i] + ".");
			}
		}
	}

	private void onTunnelEstablished() {
		updatePollTime();
		if (isFirewallEnabled()) {
			notifyStatusWithError("Firewall connection complete.", null);
		}
		notifyStatusWithError("Remote host connection complete.", null);
		finishConnect();
	}

	/**
	 * Stops reading so that no application data is read before TLS is set up. Mode 1 runs TLS at
	 * once. In mode 2, the first pass moves sslState from 1 to 2, turns CRLF line reading back on
	 * for the plain exchange, and returns without completing the connect. A later pass at state 2
	 * runs TLS. After success, the framing is reapplied, the connect event fires, the caller's
	 * read setting is restored, and waiters are woken. Any failure is reported as a connect
	 * failure and closes the transport.
	 */
	private void finishConnect() {
		try {
			int timeout;
			transport.setReceiveEnabled(false);
			timeout = timeoutStartTime != 0L ? timeoutValue : 20;
			if (getConnectionTimeout() > 0) {
				timeout = getConnectionTimeout();
			}
			boolean connected = true;
			switch (sslAuthMode)
			{
				case 1:	// implicit SSL
					connected = establishSsl(timeout);
					break;
				case 2:	// explicit SSL
					if (sslState == 1) {
						sslState = 2;
						transport.setDelimiter(CRLF_BYTES);
						transport.setReceiveEnabled(true);
						return;
					}
					if (sslState == 2) {
						connected = establishSsl(timeout);
					}
					break;
			}
			if (connected) {
				applySocketOptions();
				onConnectComplete(null);
				transport.setReceiveEnabled(readEnabled);
				NetworkUtils.notifyAllWaiters(syncObject);
			}
		} catch (Exception exception) {
			setError(exception);
			onConnectComplete(getError());
			try {
				transport.close(false, false);
			} catch (ProtocolException ignored) {
			}
		}
	}
	
	/**
	 * Wakes the master thread and blocks the caller in 20 ms steps until the queued event has run
	 * or an error is stored.
	 */
	protected void processDelay() {
		NetworkUtils.notifyAllWaiters(syncObject);
		while (error == null && !pendingOperation.isIdle()) {
			NetworkUtils.waitFor(syncObject, 20);
		}
	}

	/**
	 * Appends the data, then dispatches what can be dispatched. With a positive block size, each
	 * exact block is sent and the rest is kept. For example, size 4 and 10 bytes give two events
	 * and 2 bytes kept. With size 0, everything is flushed as one event with the given end-of-line
	 * flag.
	 */
	private void processInput(byte[] data, int offset, int count, boolean eol) {
		dispatching = true;
		try {
			byte[] outBuffer;
	
			if (data != null && count > 0) {
				dataBuffer.appendRange2(data, offset, count + offset);
			}
			while (dataBuffer.length() >= fixedBlockSize && dataBuffer.length() > 0) {
				if (fixedBlockSize > 0) {
					outBuffer = dataBuffer.slice(0, fixedBlockSize);
					dataBuffer = dataBuffer.remove(0, fixedBlockSize);
					if (reduceMemoryAllocation) {
						reducedMemoryLength = outBuffer.length;
					}
					fireDataInEvent(outBuffer, false);
				} else {
					outBuffer = dataBuffer.toArray();
					dataBuffer.reset();
					if (reduceMemoryAllocation) {
						reducedMemoryLength = outBuffer.length;
					}
					fireDataInEvent(outBuffer, eol);
				}
			}
		} finally {
			dispatching = false;
		}
	}

	/**
	 * Closes the connection, ignoring errors, and then releases the remaining resources once.
	 */
	public void shutdown() throws ProtocolException {
		synchronized (syncObject) {
			try {
				openConnection(false, false);
			} catch (ProtocolException ignored) {
			}
			closeOnce();
		}
	}

	void notifyStatus(String message) {
		fireSSLStatus(message);
	}

	/**
	 * When called off the master thread, the message is queued and the caller waits. On the master
	 * thread, it goes to both the status listener and the SSL event target.
	 */
	@Override
	public void fireSSLStatus(String message) {
		if (masterThread != null 
			&& NetworkUtils.currentThread() != masterThread) {
			pendingOperation.queueText(message);
			processDelay();
			return;
		}
		if (sslStatusListener != null) 
		{
			sslStatusListener.fireSSLStatus(message);
		}
		if (sslEventTarget != null) {
			sslEventTarget.fireSSLStatus(message);
		}
	}

	void notifyServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
		fireSSLServerAuthentication(certEncoded, certSubject, certIssuer, status, accept);
	}	
	
	/**
	 * A certificate is accepted if acceptAnyServerCert is set, if the value of acceptServerCert
	 * equals TlsUtils.WILDCARD, if acceptServerCert matches the certificate's bytes, or if
	 * trustedServerCertificate does the same. The certificate is stored for getServerCertificate.
	 * The listener can still change accept[0], and sslStatusListener is asked instead of the event
	 * target when both exist.
	 */
	@Override
	public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
		if (masterThread != null 
			&& NetworkUtils.currentThread() != masterThread) {
			pendingOperation.queueData(certEncoded, certSubject, certIssuer, status, accept);
			processDelay();
			return;
		}
		CertHandle trustedCert = getAcceptServerCert();
		CertHandle newCert = new CertHandle(certEncoded);
		if (acceptAnyServerCert) {
			accept[0] = true;
		} else if (trustedCert != null) {
			byte[] data = trustedCert.getEncoded();
			if (!accept[0] && data.length > 0)
			{
				if (StringUtil.bytesEqual(data, TlsUtils.WILDCARD)) {
					accept[0] = true;
				} else {
					accept[0] = StringUtil.bytesMatch(data, newCert.getEncoded());
				}
			}
		}
		if (! accept[0]
			&& trustedServerCertificate != null ) {
			byte[] data = trustedServerCertificate.getEncoded();
			if (data.length > 0) {
				if (StringUtil.bytesEqual(data, TlsUtils.WILDCARD)) {
					accept[0] = true;
				} else {
					accept[0] = StringUtil.bytesMatch(data, newCert.getEncoded());
				}
			}
		}
		receivedCertificate = newCert;
		if (sslStatusListener != null) {
			sslStatusListener.fireSSLServerAuthentication(certEncoded, certSubject, certIssuer, status, accept);
		} else if (sslEventTarget != null) {
			sslEventTarget.fireSSLServerAuthentication(certEncoded, certSubject, certIssuer, status, accept);
		}
	}
	
	/**
	 * Called by the internal engine. On success, the session id is stored in userObject, which the
	 * next DataFilter receives for session reuse, and reading resumes. On failure, the connection
	 * is closed. The connect event fires only when already connected or on failure. Setting
	 * sslState to 3 ends the wait in establishSsl either way.
	 */
	public void onSslHandshake(ProtocolException failure) {
		if (masterThread != null 
			&& NetworkUtils.currentThread() != masterThread) {
			pendingOperation.queueAbort(failure);
			processDelay();
			return;
		}
		if (failure == null) {
			notifyStatusWithError("SSL handshake complete.", error);							
			if (transport.getDataHandler() != null) {
				Object tmpId = transport.getDataHandler().getSessionId();
				if (tmpId != null) {
					tmpId.equals(userObject);
				}
				userObject = tmpId;
			}
			transport.closeReader(false);
		} else {
			setError(failure);
			notifyStatusWithError("SSL connection broken.", error);	
			try {
				openConnection(false, false);
			} catch (ProtocolException ignored1) {
			}
		}
		if (this.connectionState == 2 || failure != null) {
			onConnectComplete(failure);
		}
		sslState = 3;
	}
	
	/**
	 * Called by the platform provider. Off the master thread, the event is queued, and
	 * finishSslError then runs on this thread after the master thread has handled it. Callbacks
	 * for a socket the transport no longer uses are ignored.
	 */
	void onSslSocketError(ProtocolException exception, Object transportSslEventTarget, Object sslSocketToClose) {
		if (masterThread != null 
			&& NetworkUtils.currentThread() != masterThread) {
			pendingOperation.queueArgs(exception, transportSslEventTarget, sslSocketToClose);
			processDelay();
			finishSslError(exception, transportSslEventTarget, sslSocketToClose, false);
			return;
		}
		if (transport.getSocketObject() != transportSslEventTarget) {
			return;
		}
		if (exception != null) {
			setError(exception);
			notifyStatusWithError("SSL connection broken.", error);
		} else {
			notifyStatusWithError("SSL handshake complete.", error);
		}
		finishSslError(exception, transportSslEventTarget, sslSocketToClose, false);
	}

	void onSslSocketErrorNoLog(ProtocolException exception, Object transportSslEventTarget, Object sslSocketToClose) {
		if (transport.getSocketObject() != transportSslEventTarget) {
			return;
		}
		if (exception != null) {
			setError(exception);
			notifyStatusWithError("SSL connection broken.", error);
		} else {
			notifyStatusWithError("SSL handshake complete.", error);
		}
		finishSslError(exception, transportSslEventTarget, sslSocketToClose, true);
	}

	/**
	 * Skipped for stale sockets and for incomplete replies. On error the connection is closed. The
	 * transport then switches to the given socket, the connect event fires when connected or on
	 * error, and sslState 3 releases the handshake wait.
	 */
	void finishSslError(ProtocolException exception, Object transportSslEventTarget, Object sslSocketToClose, boolean incompleteReply) {
		if (transport.getSocketObject() != transportSslEventTarget) {
			return;
		}
		if (!incompleteReply) {
			if (error != null) {
				try {
					openConnection(false, false);
				} catch (ProtocolException ignored) {
				}
			}
			Socket oldSocket = (Socket)sslSocketToClose;
			if (oldSocket != null) {
				transport.setSocket(oldSocket);
			}

			if (error == null)
			{
				// continue on the plain socket
				if (oldSocket != null) {
					transport.configureSocket(oldSocket, false);
					try {
						transport.closeReader(false);
						oldSocket.setSoTimeout(2000);
					} catch (Exception ex) {
					}
				}
			}
			else
			{
				try {
					openConnection(false, false);
				} catch (ProtocolException ex) {
				}
			}
			if (connectionState == 2
				|| exception != null) {
				onConnectComplete(exception);
			}
			sslState = 3;
		}
	}
	
	private void markReadyToSend() {
		readyToSend = true;
		fireReadyToSendEvent();
	}
	
	/**
	 * Status events are queued from other threads only when SynchronizeConnectionStatusEvent is
	 * on. Without an error, they report code 0 and "OK".
	 */
	public void notifyStatusWithError(String message, ProtocolException error) {
		if (fireStatusFromMainThread 
			&& masterThread != null 
			&& NetworkUtils.currentThread() != masterThread) {
			pendingOperation.queueMessageError(message, error);
			processDelay();
			return;
		}
		if (error == null) {
			fireConnectionStatusEvent(message, 0, "OK", "");
		} else {
			fireConnectionStatusEvent(message, error.getErrorCode(), error.getMessage(), "");
		}
	}
	
	/**
	 * The error decides the new state: none leads to 2 and any error leads to 0. The proxy's
	 * connected flag follows the state. Through a proxy, a successful connect also fires
	 * ReadyToSend at once.
	 */
	public void onConnectComplete(ProtocolException error) {
		if (masterThread != null 
			&& NetworkUtils.currentThread() != masterThread) {
			pendingOperation.queueFailure(error);
			processDelay();
			return;
		}
		int newState = (error == null) ? 2 : 0;
		connectionState = newState;
		if (firewallSettings != null) {
			firewallSettings.setConnected(newState == 2);
		}
		if (error != null) {
			fireConnectedEvent(error.getErrorCode(), error.getMessage());
		} else {
			fireConnectedEvent(0, "OK");
			if (isFirewallEnabled()) {
				markReadyToSend();
			}
		}		
	}

	/**
	 * Resets the TLS and connection state before raising the status and Disconnected events, so
	 * that handlers already see a closed client.
	 */
	public void onDisconnectComplete(ProtocolException error) {
		if (masterThread != null 
			&& NetworkUtils.currentThread() != masterThread) {
			pendingOperation.queueCancel(error);
			processDelay();
			return;
		}
		sslState = 0;
		connectionState = 0;
		if (firewallSettings != null) {
			firewallSettings.setConnected(false);
		}
		notifyStatusWithError("Remote host disconnected.", error);
		if (error != null) {
			fireDisconnectedEvent(error.getErrorCode(), error.getMessage());
		} else {
			fireDisconnectedEvent(0, "OK");
		}
	}

	/**
	 * Each fire method forwards to the connection listener and does nothing when none is set.
	 */
	public void fireConnectedEvent(int errorCode, String errorDescription) {
		if (connectionListener != null) {
			connectionListener.fireConnected(errorCode, errorDescription);
		}
	}

	public void fireConnectionStatusEvent(String connectionEvent, int statusCode, String description, String eventParam) {
		if (connectionListener != null) {
			connectionListener.fireConnectionStatus(connectionEvent, statusCode, description);
		}
	}

	public void fireDataInEvent(byte[] data, boolean eol) {
		if (connectionListener != null) {
			connectionListener.fireDataIn(data, eol);
		}
	}

	@Override
	public void onError(int errorCode, String errorMessage) {
		if (connectionListener != null) {
			connectionListener.fireError(errorCode, errorMessage);
		}
	}

	public void fireReadyToSendEvent() {
		if (connectionListener != null) {
			connectionListener.fireReadyToSend();
		}
	}

	public void fireDisconnectedEvent(int errorCode, String errorDescription) {
		if (connectionListener != null) {
			connectionListener.fireDisconnected(errorCode, errorDescription);
		}
	}

	private Object nullSessionKey() {
		return null;
	}

	/**
	 * These hooks do nothing here and are for subclasses to override.
	 */
	public void onProgress(int count) {
	}

	public void onLog(int level, String message, String logType) {
	}

	public void onData(int stage, byte[] info) {
	}

	public void setNotifyMode(boolean value) {
	}

	protected void onSocketAttached(Object socket) {
	}

	public int getHandshakeFlags() {
		return 0;
	}

	public boolean isHttpPolicyFileMethod() {
		return false;
	}

	protected void onRawInput(byte[] data) {
	}

	public boolean isPreferClientAuth() {
		return false;
	}

	public void onSettingsChanged() {
	}
}
