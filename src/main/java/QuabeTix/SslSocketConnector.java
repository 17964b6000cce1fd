/*
 * Sets up JSSE sockets layered over an existing plain socket, supplying its own key and trust
 * managers so certificate choice and trust verdicts pass through this object. onConnect builds or
 * reuses an SSLContext, calling onReset and onAfterConnect when key or trust managers are missing,
 * then wraps the socket and may plant a previous SSLSession in the provider's cache for
 * resumption. applyCipherSuites narrows the enabled protocol versions to those the socket
 * supports. TrustManagerAdapter layers user acceptance, CRL and extra CA checks and an event
 * callback over the system verdict, while KeyManagerAdapter serves the single clientCertificate.
 */
package QuabeTix;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

class SslSocketConnector extends SslConnectionBase {
    /**
     * Built in onConnect and kept across connects until onDisconnect clears it; getSessionObject
     * hands it out and onSessionReady replaces it.
     */
    private SSLContext sslContext;
    /**
     * Null until onReset runs, and null again without a client certificate, so SSLContext.init
     * falls back to the provider's default key managers.
     */
    private KeyManager[] keyManagers;
    /**
     * Wrappers around the system trust managers; null until onAfterConnect succeeds, which
     * onConnect checks before building a context.
     */
    private X509TrustManager[] trustManagers;

    SslSocketConnector(ProtocolSettings parent, Object sslCertificateStore) throws Exception {
        super(parent, sslCertificateStore);
        // Both algorithm fields take the TrustManagerFactory default; on failure they keep their
        // prior values.
        try {
            keyManagerAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            trustManagerAlgorithm = this.keyManagerAlgorithm;
        } catch (Exception e) {
        }
        // Creates and initializes a context for protocol with default managers, then discards it;
        // failures are ignored here, so an unsupported protocol is reported only later, by
        // onConnect.
        try {
            SSLContext.getInstance(protocol).init(null, null, null);
        } catch (Exception e2) {
        }
    }

    @Override // QuabeTix.SslConnectionBase
    protected void onReset() {
        // One KeyManagerAdapter is installed; it reads clientCertificate on each call rather than
        // copying it.
        if (clientCertificate != null) {
            X509KeyManager[] managers = new X509KeyManager[1];
            keyManagers = managers;
            managers[0] = new KeyManagerAdapter();
            return;
        }
        keyManagers = null;
    }

    @Override // QuabeTix.SslConnectionBase
    protected void onAfterConnect() throws ProtocolException {
        TrustManagerFactory trustManagerFactory;
        TrustManager[] factoryManagers;
        try {
            // Cleared first so a failure below leaves it null and onConnect tries again on the
            // next connection.
            trustManagers = null;
            // A non-empty certificateAlias is passed as the provider name for the factory.
            if (certificateAlias.length() == 0) {
                trustManagerFactory = TrustManagerFactory.getInstance(trustManagerAlgorithm);
            } else {
                trustManagerFactory = TrustManagerFactory.getInstance(trustManagerAlgorithm, certificateAlias);
            }
            // A null KeyStore makes the factory use the runtime's default trust material.
            trustManagerFactory.init((KeyStore) null);
            factoryManagers = trustManagerFactory.getTrustManagers();
            // Each factory manager is cast to X509TrustManager; a different type fails the cast
            // and surfaces as ProtocolException.
            trustManagers = new X509TrustManager[factoryManagers.length];
            for (int i = 0; i < factoryManagers.length; i++) {
                trustManagers[i] = new TrustManagerAdapter((X509TrustManager) factoryManagers[i]);
            }
        } catch (Exception e) {
            throw new ProtocolException(e);
        }
    }

    @Override // QuabeTix.SslConnectionBase
    protected void onDisconnect() {
        // Dropping the context makes the next onConnect build and initialize a fresh one.
        sslContext = null;
    }

    /**
     * The SSLContext itself serves as the session object; onSessionReady requires an SSLContext,
     * or the cast fails.
     */
    @Override // QuabeTix.SslConnectionBase
    protected Object getSessionObject() {
        return sslContext;
    }

    @Override // QuabeTix.SslConnectionBase
    protected void onSessionReady(Object session) {
        sslContext = (SSLContext) session;
    }

    @Override // QuabeTix.SslConnectionBase
    protected void onConnect(Socket socket, String hostName, boolean bImplicit, Object session, boolean bClose) throws ProtocolException {
        try {
            // A previous SSLSession is dropped when invalid or, for non-implicit connections, when
            // its peer host differs from the socket's remote host name, or from its address text
            // if the name is empty.
            if (session != null && (session instanceof SSLSession)) {
                SSLSession previousSession = (SSLSession) session;
                if (!previousSession.isValid()) {
                    logMessage("Skip reusing the previous SSLSession, the previous session is invalid");
                    session = null;
                } else if (!bImplicit) {
                    SocketAddress remoteAddress = socket.getRemoteSocketAddress();
                    if (remoteAddress instanceof InetSocketAddress) {
                        InetSocketAddress socketAddress = (InetSocketAddress) remoteAddress;
                        String remoteHost = socketAddress.getHostName();
                        if (remoteHost == null || remoteHost.length() == 0) {
                            remoteHost = socketAddress.getAddress().getHostAddress();
                        }
                        if (remoteHost == null) {
                            remoteHost = "";
                        }
                        if (!remoteHost.equals(previousSession.getPeerHost())) {
                            StringBuilder append = new StringBuilder().append("Skip reusing the previous SSLSession, the previous session is for \"");
                            logMessage(append.append(previousSession.getPeerHost()).append("\", ").append("the current session is for ").append("\"").append(remoteHost).append("\"").toString());
                            session = null;
                        }
                    }
                }
            }
            // A session object that is not an SSLSession, with a context already set, reuses that
            // context unchanged; otherwise a new one comes from the keyStoreName provider, or the
            // default provider when that is empty or "*".
            if (session == null || sslContext == null) {
                if (keyStoreName.length() != 0 && !keyStoreName.equals("*")) {
                    SSLContext providerContext = SSLContext.getInstance(protocol, keyStoreName);
                    sslContext = providerContext;
                } else {
                    SSLContext defaultContext = SSLContext.getInstance(protocol);
                    sslContext = defaultContext;
                }
                // Managers missing on a first connect or after an earlier failure are built before
                // init, which takes them as they stand.
                if (keyManagers == null) {
                    onReset();
                }
                if (trustManagers == null) {
                    onAfterConnect();
                }
                sslContext.init(keyManagers, trustManagers, null);
            }
            // A blank host name falls back to the socket's IP text as the peer name passed to the
            // factory.
            String connectName = hostName == null || hostName.trim().length() == 0 ? socket.getInetAddress().getHostAddress() : hostName;
            int connectPort = socket.getPort();
            logMessage("Creating SSL socket.");
            // bClose is passed as autoClose, deciding whether closing the SSL socket also closes
            // the underlying one.
            SSLSocket createdSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, connectName, connectPort, bClose);
            sslSocket = createdSocket;
            if (session != null && (session instanceof SSLSession)) {
                // Put the previous session into the provider's host:port cache so the handshake can resume it
                try {
                    SSLSession previousSession = (SSLSession) session;
                    SSLSessionContext context = previousSession.getSessionContext();
                    // The session goes in under two keys: the IP address text with the port, and
                    // the lowercased host name with the port, such as host:443.
                    context.setSessionCacheSize(100);
                    Field fieldSessionCache = context.getClass().getDeclaredField("sessionHostPortCache");
                    fieldSessionCache.setAccessible(true);
                    Object sessionHostPortCache = fieldSessionCache.get(context);
                    Method method = sessionHostPortCache.getClass().getDeclaredMethod("put", Object.class, Object.class);
                    method.setAccessible(true);
                    String hostAddress = String.format("%s:%s", socket.getInetAddress().getHostAddress(), String.valueOf(socket.getPort()));
                    String hostNameKey = String.format("%s:%s", socket.getInetAddress().getHostName(), String.valueOf(socket.getPort())).toLowerCase();
                    method.invoke(sessionHostPortCache, hostAddress, previousSession);
                    method.invoke(sessionHostPortCache, hostNameKey, previousSession);
                } catch (NoSuchFieldException e) {
                    logMessage("Failed to add session cache: No field sessionHostPortCache in SSLSessionContext");
                } catch (Exception e2) {
                    logMessage("Failed to add session cache: " + e2.getMessage());
                }
            }
        } catch (Exception ex) {
            // All failures, including a trust-manager build error from onAfterConnect, are stored
            // through setError rather than thrown here.
            setError(new ProtocolException(ex));
        }
        // Runs on every path, after any error has been stored with setError.
        throwPendingError2();
    }

    @Override // QuabeTix.SslConnectionBase
    protected void applyCipherSuites(boolean v3) {
        // Base cipher setup runs first; this override then restricts the enabled protocol
        // versions.
        super.applyCipherSuites(v3);
        String[] supportprotocols = sslSocket.getSupportedProtocols();
        Vector enabledProtocols = new Vector();
        StringBuilder successProcols = new StringBuilder();
        for (int i = 0; i < protocolFlags.length; i++) {
            // Each bit in enabledProtocolMask selects the protocol at the same index in protocolNames;
            // only names the socket also supports are enabled.
            if ((enabledProtocolMask & protocolFlags[i]) != 0) {
                // The builder length taken before the search shows whether this name was appended;
                // an unchanged length means the runtime lacks it, as logged below.
                int len = successProcols.length();
                int j = 0;
                while (true) {
                    if (j >= supportprotocols.length) {
                        break;
                    } else if (protocolNames[i].equals(supportprotocols[j])) {
                        enabledProtocols.addElement(protocolNames[i]);
                        successProcols.append(successProcols.length() > 0 ? "; " + protocolNames[i] : protocolNames[i]);
                        break;
                    } else {
                        j++;
                    }
                }
                if (len == successProcols.length()) {
                    logMessage(protocolNames[i] + " is not supported in the current JRE.");
                }
            }
        }
        // With no match the error is recorded and the socket's enabled protocols are left as they
        // were. For example, a mask selecting two names of which the socket supports one enables
        // just that one.
        if (successProcols.length() == 0) {
            Exception e = new Exception("The specified TLS versions are not supported in this runtime environment.");
            setError(e);
            logMessage(e.getMessage());
            return;
        }
        logMessage("Enabling requested protocols [" + ((Object) successProcols) + "]");
        sslSocket.setEnabledProtocols((String[]) enabledProtocols.toArray(new String[enabledProtocols.size()]));
    }

    class TrustManagerAdapter implements X509TrustManager {
        /**
         * System trust manager whose verdict verifyChain starts from; it also supplies the
         * accepted issuers.
         */
        private X509TrustManager delegate;

        public TrustManagerAdapter(X509TrustManager delegate) {
            this.delegate = delegate;
        }

        /**
         * The system verdict is computed first, then may be overridden by a user-trusted
         * certificate, the checkCrl chain check, or the extra trusted certificates, and finally by
         * the event handler through retval.
         */
        private void verifyChain(X509Certificate[] chain, String type, boolean isServer) throws CertificateException {
            CertificateException finalError = null;
            CertificateException error;
            String msg;
            try {
                if (isServer) {
                    delegate.checkServerTrusted(chain, type);
                } else {
                    delegate.checkClientTrusted(chain, type);
                }
                msg = "Certificate is trusted by the system";
                error = null;
            } catch (CertificateException e) {
                error = e;
                msg = "Certificate is not trusted by the system because \"" + error.getMessage() + "\"";
            }
            // fingerPrint and the names stay empty for a null or empty chain, in which case none
            // of the overrides below run and the system verdict stands.
            String fingerPrint = "";
            boolean isUserTrusted = true;
            String senderName;
            String issuedByName;
            if (chain != null && chain.length > 0) {
                X509Certificate leafCertificate = chain[0];
                fingerPrint = getCertificateFingerprint(leafCertificate);
                senderName = leafCertificate.getSubjectDN().toString();
                issuedByName = leafCertificate.getIssuerDN().toString();
                // A server leaf certificate equal to acceptedServerCert is accepted even when the system
                // rejects it.
                if (isServer && error != null && leafCertificate.equals(acceptedServerCert)) {
                    msg = "Certificate is trusted by the user";
                    error = null;
                }
                // With checkCrl, a chain trusted so far is checked whole through validateChain and
                // a failure replaces the verdict; a rejected chain stays rejected.
                if (checkCrl && error == null) {
                    // Fingerprints of every chain certificate, leaf first, go to
                    // KeyStoreUtil.validateChain, and a return of 0 counts as passing.
                    Vector trustCerts = new Vector();
                    for (int i = 0; i < chain.length; i++) {
                        trustCerts.add(getCertificateFingerprint(chain[i]));
                    }
                    String[] errorCodeOut = new String[1];
                    String[] errorMessageOut = new String[1];
                    CertHandle trustedChain = new CertHandle(7, fingerPrint, "", "*");
                    if (KeyStoreUtil.validateChain(trustedChain, trustCerts, "", "", 0, "", "", errorCodeOut, errorMessageOut, true) == 0) {
                        msg = "CRL check OK.";
                        error = null;
                    } else {
                        msg = "CRL check failed.";
                        error = new CertificateException("CRL check failed.");
                    }
                }
                // Extra trusted certificates apply only to servers, with serverCaCerts set; they are
                // the only trust anchors, the chain past the leaf only links the leaf to them. On
                // success finalError stays null, clearing the error.
                if (isServer && error != null && !StringUtil.isNullOrEmpty(serverCaCerts)) {
                    try {
                        KeyStore caStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        caStore.load(null, null);
                        // Every certificate parsed from the serverCaCerts text is stored under
                        // aliases ca0, ca1 and so on, taken from the store size at each insert.
                        for (Certificate caCert : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(StringUtil.toBytes(serverCaCerts)))) {
                            caStore.setCertificateEntry("ca" + caStore.size(), caCert);
                        }
                        TrustManagerFactory caFactory = TrustManagerFactory.getInstance(trustManagerAlgorithm);
                        caFactory.init(caStore);
                        ((X509TrustManager) caFactory.getTrustManagers()[0]).checkServerTrusted(chain, type);
                        msg = "Certificate is trusted by the additional trusted certificates.";
                    } catch (Exception e) {
                        msg = "No certificate chain can be built with the additional trusted certificates.";
                        finalError = error;
                    }
                } else {
                    finalError = error;
                }
                // With isSslIncludeCertChain the reported fingerprint becomes the leaf's followed
                // by each other certificate's, separated by CRLF.
                if ((parentConnection instanceof SecureSocketClient) && ((SecureSocketClient) parentConnection).isSslIncludeCertChain()) {
                    for (int i3 = 1; i3 < chain.length; i3++) {
                        fingerPrint = fingerPrint + "\r\n" + getCertificateFingerprint(chain[i3]);
                    }
                }
                error = finalError;
            } else {
                senderName = "";
                issuedByName = "";
            }
            // The handler starts from retval[0] equal to whether the error was cleared and may
            // flip it either way; for a server, the fingerprint bytes also become
            // serverCertificate.
            boolean[] retval = {error != null ? false : isUserTrusted};
            if (isServer) {
                byte[] trust = StringUtil.toBytes(fingerPrint);
                serverCertificate = new CertHandle(trust);
                onDataIn(trust, senderName, issuedByName, msg, retval);
            } else {
                onDataOut(StringUtil.toBytes(fingerPrint), senderName, issuedByName, msg, retval);
            }
            // A false verdict throws the kept error, or a generic one when the handler rejected a
            // chain without error; a true verdict accepts even a failing chain.
            if (!retval[0]) {
                throw error == null ? new CertificateException("Server not trusted by the user") : error;
            }
        }

        @Override // javax.net.ssl.X509TrustManager
        public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
            verifyChain(chain, type, true);
        }

        @Override // javax.net.ssl.X509TrustManager
        public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
            verifyChain(chain, type, false);
        }

        @Override // javax.net.ssl.X509TrustManager
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }

    class KeyManagerAdapter implements X509KeyManager {
        /**
         * Returns the client certificate's key info as the alias when its key type ends with any
         * requested type, for example a type ending in RSA for a request of RSA; otherwise null.
         */
        @Override // javax.net.ssl.X509KeyManager
        public String chooseClientAlias(String[] keyType, Principal[] principals, Socket socket) {
            String algorithm;
            synchronized (syncObject) {
                if (clientCertificate != null) {
                    algorithm = clientCertificate.getClientKeyType();
                    for (int i = 0; i < keyType.length; i++) {
                        if (algorithm.endsWith(keyType[i])) {
                            return clientCertificate.getKeyInfo();
                        }
                    }
                }
                return null;
            }
        }

        /**
         * The server-side choice matches getServerKeyType the same way, against the one requested
         * type.
         */
        @Override // javax.net.ssl.X509KeyManager
        public String chooseServerAlias(String keyType, Principal[] principals, Socket socket) {
            synchronized (syncObject) {
                if (clientCertificate != null && clientCertificate.getServerKeyType().endsWith(keyType)) {
                    return clientCertificate.getKeyInfo();
                }
                return null;
            }
        }

        /**
         * Ignores the alias and copies the client chain into an X509 array; no certificate gives
         * an empty array, while a failure is recorded with setError and yields null.
         */
        @Override // javax.net.ssl.X509KeyManager
        public X509Certificate[] getCertificateChain(String alias) {
            try {
                Certificate[] chain = clientCertificate != null ? clientCertificate.getChain() : null;
                X509Certificate[] result = new X509Certificate[chain != null ? chain.length : 0];
                for (int i = 0; i < result.length; i++) {
                    result[i] = (X509Certificate) chain[i];
                }
                return result;
            } catch (Exception e) {
                setError(new ProtocolException(e));
                return null;
            }
        }

        /**
         * Also ignores the alias; errors are recorded rather than thrown into the handshake.
         */
        @Override // javax.net.ssl.X509KeyManager
        public PrivateKey getPrivateKey(String alias) {
            try {
                if (clientCertificate != null) {
                    return clientCertificate.getPrivateKey();
                }
                return null;
            } catch (Exception e) {
                setError(new ProtocolException(e));
                return null;
            }
        }

        /**
         * Both alias listing methods return null.
         */
        @Override // javax.net.ssl.X509KeyManager
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override // javax.net.ssl.X509KeyManager
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }
    }
}
