/*
 * Frames and sends messages to a remote endpoint and splits received bytes into messages handed to
 * serverConfig.logMessage. Two socket objects share the SSL settings: a ConnectionManager holding
 * many connections looked up by id, and a single SecureSocketClient that connects out. sendData
 * prefers an existing manager connection to the configured remote host and port and otherwise
 * connects the client there. Incoming bytes from either side are buffered per "host:port" in
 * pending, and events from both are passed on to the optional ProtocolEventListener2.
 */
package QuabeTix;

import java.util.Hashtable;

class SocketSession implements ConnectionEventListener3, ConnectionListener3 {

    /**
     * Connect timeout applied only while writeFooter runs; the configured timeout is restored
     * afterwards.
     */
    private static final int SOCKET_TIMEOUT = 60;
    private ServerConfig serverConfig = null;
    private ConnectionManager manager = null;
    private SecureSocketClient connection = null;
    private boolean active = false;
    /**
     * Maps "host:port" to a ByteBuilder holding that sender's unparsed bytes; replaced with an
     * empty table on every setActive call.
     */
    private Hashtable pending = new Hashtable();
    private ProtocolEventListener2 listener = null;
    /**
     * Reused by every sendWithTerminator call; sendData receives buffer() together with length(),
     * so only the first length() bytes are sent.
     */
    private ByteBuilder logBuffer = new ByteBuilder();

    /**
     * The listener is kept only if it is a ProtocolEventListener2; anything else leaves it null
     * and every notify call then does nothing. Both socket objects receive this instance for their
     * callbacks.
     */
    public SocketSession(Object listener, Object dispatcher, ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
        if (listener instanceof ProtocolEventListener2) {
            this.listener = (ProtocolEventListener2) listener;
        }
        connection = new SecureSocketClient(this, dispatcher);
        manager = new ConnectionManager(this, dispatcher);
        manager.getConfigProperty("ShareLocalPort=true");
        connection.getConfigProperty("ShareLocalPort=true");
    }

    public void setEnabled(boolean enable) {
        connection.setFallbackMode(enable);
        manager.setFallbackMode(enable);
    }

    public boolean isSslEnabled() {
        return (connection.isSslEnabled());
    }

    /**
     * A no-op when the setting already matches, even while active; a real change is refused while
     * active and is applied to both sockets.
     */
    public void setSslEnabled(boolean enabled) {
        if (isSslEnabled() == enabled) {
            return;
        }
        if (isActive()) {
            throw new ProtocolException(104, "Control is already Active.");
        }

        connection.setSslEnabled(enabled);
        manager.setSslEnabled(enabled);
    }

    public CertHandle getSslCert() {
        return manager.getSslCertificate();
    }

    /**
     * The certificate goes to both sockets, whereas getSslCert reads it back from the manager
     * only.
     */
    public void setSslCert(CertHandle value) {
        connection.setSslCertificate(value);
        manager.setSslCertificate(value);
    }

    public CertHandle getSslServerCert() {
        return manager.getServerCertificate();
    }

    public boolean isSslAuthenticateClients() {
        return manager.isSSLAuthenticateClients();
    }

    public void setSslAuthenticateClients(boolean value) {
        manager.setSSLAuthenticateClients(value);
    }

    public CertHandle getAcceptServerCert() {
        return connection.getAcceptServerCert();
    }

    public void setAcceptServerCert(CertHandle value) {
        connection.setAcceptServerCert(value);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Activating twice throws, but deactivating is allowed in any state and always calls
     * writeFooter(false). Either way the pending buffers are discarded.
     */
    public void setActive(boolean active) {
        if (isActive() && active) {
            throw new ProtocolException(104, "Control is already Active.");
        }
        if (active) {
            // The manager takes its local host and port from serverConfig; after activation a port
            // of 0 or an empty host in serverConfig is replaced by what the manager reports, so
            // later client connects in sendData use those values.
            manager.setLocalHost(serverConfig.getLocalHost());
            manager.setLocalPort(serverConfig.getLocalPort());
            manager.setActive(true);
            if (serverConfig.getLocalPort() == 0) {
                serverConfig.setLocalPort(manager.getLocalPort());
            }
            if (StringUtil.isNullOrEmpty(serverConfig.getLocalHost())) {
                serverConfig.setLocalHost(manager.getLocalHost());
            }
        } else {
            manager.setActive(false);
            writeFooter(false);
        }
        this.active = active;
        pending = new Hashtable();
    }

    /**
     * Frames data in the two forms parseLogMessages reads: terminator 1 to 4 appends CR, LF, CRLF
     * or a NUL byte; any other value prefixes the decimal length and a space, e.g. "hello" becomes
     * "5 hello". Empty data sends nothing.
     */
    public void sendWithTerminator(byte[] data, int terminator) throws ProtocolException {
        if (data.length == 0) {
            return;
        }
        if (terminator <= 0 || terminator > 4) {
            logBuffer.clear();
            logBuffer.append(StringUtil.toBytes(data.length + " "));
            logBuffer.append(data);
        } else {
            logBuffer.clear();
            logBuffer.append(data);
            if (terminator == 1) {
                logBuffer.append(ProviderSettings.CR_BYTES);
            } else if (terminator == 2) {
                logBuffer.append(ProviderSettings.LF_BYTES);
            } else if (terminator == 3) {
                logBuffer.append(ProviderSettings.CRLF_BYTES);
            } else if (terminator == 4) {
                logBuffer.append(new byte[]{0});
            }
        }
        sendData(logBuffer.buffer(), logBuffer.length());
    }

    /**
     * Nothing is sent for null data or len 0; otherwise only the first len bytes go out.
     */
    public void sendData(byte[] data, int len) throws ProtocolException {
        if (data == null || len == 0) {
            return;
        }

        String remoteHost = serverConfig.getRemoteHost();
        int remotePort = serverConfig.getRemotePort();

        // First choice is a manager connection whose remote port and host string exactly match
        // serverConfig; the data goes there and the client socket is left alone.
        Hashtable connections = manager.getConnections();
        Awaitable enumerator = NetworkUtils.enumerateKeys(connections);
        while (enumerator.isReady()) {
            SecureSocketClient conn = (SecureSocketClient) NetworkUtils.mapGet(connections, enumerator.getResult());
            if (conn != null) {
                if (conn.getRemotePort() == remotePort && conn.getRemoteHost().equals(remoteHost)) {
                    conn.sendDataRange(data, 0, len);
                    return;
                }
            }
        }

        // Otherwise the client socket is used; when it is connected to a different endpoint it is
        // switched by writeFooter(false), setting the new endpoint, then writeFooter(true).
        if (connection.isConnected()) {
            if (!connection.getRemoteHost().equals(remoteHost) || connection.getRemotePort() != remotePort) {
                writeFooter(false);
                connection.setRemoteHost(remoteHost);
                connection.setRemotePort(remotePort);
                writeFooter(true);
            }
        } else {
            // On a fresh connect, local and remote endpoints are read from serverConfig each time,
            // so changes between sends take effect.
            connection.setLocalHost(serverConfig.getLocalHost());
            connection.setLocalPort(serverConfig.getLocalPort());
            connection.setRemoteHost(remoteHost);
            connection.setRemotePort(remotePort);
            // The alternate local port overrides the one just set, only when
            // ProtocolSettings.getJdkVersion() is above 6 and the alternate port is 0 or more.
            if (ProtocolSettings.getJdkVersion() > 6 && serverConfig.getAltLocalPort() >= 0) {
                connection.setLocalPort(serverConfig.getAltLocalPort());
            }
            writeFooter(true);
        }
        connection.sendDataRange(data, 0, len);
    }

    /**
     * Configuration and timeout go to the client socket only, not to the manager.
     */
    public String processConfigProperty(ConfigEntry entry) throws ProtocolException {
        return connection.processConfigProperty(entry);
    }

    public void setTimeout(int timeout) {
        connection.setTimeout(timeout);
    }

    /**
     * Wraps doConnect with SOCKET_TIMEOUT, then restores serverConfig's timeout. Called with false
     * before the remote endpoint changes and with true after it.
     */
    private void writeFooter(boolean readBack) {
        connection.setConnectionTimeout(SOCKET_TIMEOUT);
        connection.doConnect(readBack);
        connection.setConnectionTimeout(serverConfig.getTimeout());
    }

    /**
     * Appends received data to the buffer of the sending host and logs every complete message,
     * either length-prefixed or terminated by CR, LF or NUL. Consumed bytes are removed from the buffer.
     */
    private void parseLogMessages(byte[] data, String srcHost, int srcPort) {
        // Buffers are kept per sender, so bytes from different hosts or ports never mix and a
        // message split over several reads is joined here.
        String key = srcHost + ":" + srcPort;

        ByteBuilder buffer = null;
        if (!pending.containsKey(key)) {
            buffer = new ByteBuilder();
            NetworkUtils.mapPut(pending, key, buffer);
        } else {
            buffer = (ByteBuilder) NetworkUtils.mapGet(pending, key);
        }

        buffer.append(data);
        byte[] bufferBytes = buffer.buffer();
        int msgLength = buffer.length();

        int curr = 0;
        while (curr < msgLength) {
            // A first byte of 1 to 9 selects the length-prefixed form; any other byte, including
            // '0', starts a text message read up to a terminator. A text line that starts with 1
            // to 9 is therefore read as a length.
            if (bufferBytes[curr] >= '1' && bufferBytes[curr] <= '9') {
                int len = 0;
                int next = curr;
                while (next < msgLength) {
                    if (bufferBytes[next] >= '0' && bufferBytes[next] <= '9') {
                        int digit = bufferBytes[next] - '0';
                        // Rejects a length that would pass Integer.MAX_VALUE before multiplying;
                        // e.g. len 214748364 with digit 8 gives (2147483647 - 8) / 10 = 214748363,
                        // so it stops. This and any other byte that is neither digit nor space
                        // discard the whole buffer for this sender.
                        if (len > (Integer.MAX_VALUE - digit) / 10) {
                            notifyError(-1, "Received invalid log message '" + StringUtil.bytesToString(bufferBytes, 0, msgLength) + "', ignore it.");
                            buffer.reset();
                            return;
                        }
                        len *= 10;
                        len += digit;
                        next++;
                    } else if (bufferBytes[next] == ' ') {
                        next++;
                        break;
                    } else {
                        notifyError(-1, "Received invalid log message '" + StringUtil.bytesToString(bufferBytes, 0, msgLength) + "', ignore it.");
                        buffer.reset();
                        return;
                    }
                }
                // A prefix still lacking its space leaves next at msgLength, and a body shorter
                // than len waits as well; e.g. "5 hello3 ab" logs "hello", then keeps "3 ab" until
                // one more byte arrives.
                if (next < msgLength && msgLength - next >= len) {
                    byte[] message = StringUtil.copyRange(bufferBytes, next, len);
                    serverConfig.logMessage(message, srcHost, srcPort);
                    curr = next + len;
                } else {
                    // Drops only the fully consumed bytes, so the partial message stays at the
                    // start of the buffer for the next read.
                    if (curr > 0) {
                        buffer.remove(0, curr);
                    }
                    return;
                }
            } else {
                int end = curr;
                while (end < msgLength && bufferBytes[end] != '\n' && bufferBytes[end] != '\r' && bufferBytes[end] != 0) {
                    end++;
                }
                if (end < msgLength) { // found end position
                    int length = end - curr;
                    if (length <= 0) {
                        // skip an empty line so a leftover terminator cannot stall the buffer
                        curr = end + 1;
                        continue;
                    }
                    byte[] message = StringUtil.copyRange(bufferBytes, curr, length);
                    serverConfig.logMessage(message, srcHost, srcPort);

                    // After an LF or NUL, one following LF is consumed too. After a CR the LF is
                    // left for the empty-line branch on the next pass; e.g. "ab" CR LF "cd" LF
                    // logs "ab" and "cd".
                    if (bufferBytes[end] != '\r') {
                        if ((end + 1) < msgLength && bufferBytes[end + 1] == '\n') {
                            end++;
                        }
                    }
                    curr = end + 1;
                } else {
                    if (curr > 0) {
                        buffer.remove(0, curr);
                    }
                    return;
                }
            }
        }
        // The loop only ends here once every byte was consumed, so this empties the buffer.
        if (curr > 0) {
            buffer.remove(0, curr);
        }
    }

    /**
     * Connection-id events are resolved through the manager and dropped when the id is unknown;
     * the listener gets the peer's IP and port.
     */
    @Override
    public void fireConnected(String connectionId, int statusCode, String description) {
        SecureSocketClient conn;
        conn = manager.getConnection(connectionId);

        if (conn != null) {
            notifyConnected(conn.getRemoteHostIp(), conn.getRemotePort(), statusCode, description);
        }
    }

    /**
     * Keys the buffer by the connection's remote host name rather than its IP, as the
     * client-socket variant does.
     */
    @Override
    public void fireDataIn(String connectionId, byte[] message, boolean eol) {
        SecureSocketClient conn = manager.getConnection(connectionId);
        parseLogMessages(message, conn.getRemoteHost(), conn.getRemotePort());
    }

    @Override
    public void fireDisconnected(String connectionId, int statusCode, String description) {
        SecureSocketClient conn = manager.getConnection(connectionId);

        if (conn != null) {
            notifyDisconnected(conn.getRemoteHostIp(), conn.getRemotePort(), statusCode, description);
        }
    }

    @Override
    public void fireError(String connectionId, int statusCode, String description) {
        notifyError(statusCode, "Connection[" + connectionId + "]: " + description);
    }

    /**
     * Send readiness and connection requests are ignored.
     */
    @Override
    public void fireReadyToSend() {
    }

    @Override
    public void fireReadyToSend(String ConnectionId) {
    }

    @Override
    public void fireConnectionRequest(String host, int port, boolean[] cancel) {
    }

    /**
     * The overloads without an id come from the client socket and report its endpoint.
     */
    @Override
    public void fireConnected(int statusCode, String description) {
        notifyConnected(connection.getRemoteHostIp(), connection.getRemotePort(), statusCode, description);
    }

    @Override
    public void fireConnectionStatus(String connectionId, int statusCode, String description) {
        notifyConnectionStatus(connectionId, statusCode, description);
    }

    @Override
    public void fireDataIn(byte[] message, boolean eol) {
        parseLogMessages(message, connection.getRemoteHost(), connection.getRemotePort());
    }

    @Override
    public void fireDisconnected(int statusCode, String description) {
        notifyDisconnected(connection.getRemoteHostIp(), connection.getRemotePort(), statusCode, description);
    }

    @Override
    public void fireError(int statusCode, String description) {
        notifyError(statusCode, description);
    }

    @Override
    public void fireSSLStatus(String message) {
        notifySSLStatus(connection.getRemoteHostIp(), connection.getRemotePort(), message);
    }

    @Override
    public void fireSSLConnectionRequest(String host, String hostIP, String message, int[] acceptRequest, String[] accept, String[] deny, String[] cert) {
    }

    /**
     * Reports the remote host name, not its IP, and passes the same accept array, so a value the
     * listener writes into it reaches the caller.
     */
    @Override
    public void fireSSLServerAuthentication(byte[] cert, String subject, String issuer, String status, boolean[] accept) {
        notifySSLServerAuthentication(connection.getRemoteHost(), connection.getRemotePort(), cert, subject, issuer, status, accept);
    }

    /**
     * certId is used as the manager connection id.
     */
    @Override
    public void fireSSLClientAuthentication(String certId, byte[] cert, String subject, String issuer, String status, boolean[] accept) {
        SecureSocketClient conn = manager.getConnection(certId);
        if (conn != null) {
            notifySSLClientAuthentication(conn.getRemoteHostIp(), conn.getRemotePort(), cert, subject, issuer, status, accept);
        }
    }

    @Override
    public void fireSSLStatus(String connectionId, String message) {
        SecureSocketClient conn = manager.getConnection(connectionId);

        if (conn != null) {
            notifySSLStatus(conn.getRemoteHostIp(), conn.getRemotePort(), message);
        }
    }

    // Overloaded notify methods
    public void notifyConnected(String ip, int port, int code, String desc) {
        // Each notify method reads listener once into a local, so the null check and the call use
        // the same reference.
        ProtocolEventListener2 tmpListener = listener;
        if (tmpListener != null) {
            tmpListener.fireConnected(ip, port, code, desc);
        }
    }

    public void notifyDisconnected(String ip, int port, int code, String desc) {
        ProtocolEventListener2 tmpListener = listener;
        if (tmpListener != null) {
            tmpListener.fireDisconnected(ip, port, code, desc);
        }
    }

    public void notifyConnectionStatus(String message, int statusCode, String description) {

        ProtocolEventListener2 tmpListener = listener;
        if (tmpListener != null) {
            tmpListener.fireConnectionStatus(message, statusCode, description);
        }
    }

    public void notifySSLClientAuthentication(String ip, int port, byte[] CertEncoded, String CertSubject, String CertIssuer, String Status, boolean[] Accept) {
        ProtocolEventListener2 tmpListener = listener;
        if (tmpListener != null) {
            tmpListener.fireSSLClientAuthentication(ip, port, CertEncoded, CertSubject, CertIssuer, Status, Accept);
        }
    }

    public void notifySSLServerAuthentication(String Host, int port, byte[] CertEncoded, String CertSubject, String CertIssuer, String Status, boolean[] Accept) {
        ProtocolEventListener2 tmpListener = listener;
        if (tmpListener != null) {
            tmpListener.fireSSLServerAuthentication(Host, port, CertEncoded, CertSubject, CertIssuer, Status, Accept);
        }
    }

    public void notifySSLStatus(String ip, int port, String message) {

        ProtocolEventListener2 tmpListener = listener;
        if (tmpListener != null) {
            tmpListener.fireSSLStatus(ip, port, message);
        }
    }

    public void notifyError(int ErrorCode, String description) {

        ProtocolEventListener2 tmpListener = listener;
        if (tmpListener != null) {
            tmpListener.fireError(ErrorCode, description);
        }
    }

}
