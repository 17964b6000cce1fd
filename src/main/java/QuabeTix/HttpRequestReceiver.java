/*
 * Runs a small keep-alive server for an OAuthClient that waits for an HTTP GET and hands its
 * request target to the owner. Every incoming connection is accepted. Data arrives in chunks that
 * end at a blank line, and while collecting is on, chunks gather in a buffer until one is flagged
 * complete. The path from a GET line then goes to owner.processHeader, and the buffer is cleared.
 * beginSession restarts listening, optionally on a given local host, and stopServer turns
 * collecting off, shuts down and pumps the owner's events until no connections remain.
 */
package QuabeTix;

class HttpRequestReceiver extends ConnectionManager {
    private OAuthClient owner = null;
    private boolean collecting = false;
    private ContentLines buffer = new ContentLines();

    public HttpRequestReceiver(OAuthClient oAuthClient, Object obj) {
        super(oAuthClient, obj);
        this.owner = oAuthClient;
        setKeepAlive(true);
        setDefaultMaxLineLength(65536);
        // a request's head ends with an empty line: it then arrives as one chunk flagged complete
        setDefaultEOL(DOUBLE_CRLF_BYTES);
    }

    /**
     * The accepted connections report here: data in goes to onDataIn, a connection request to
     * onConnectionRequest.
     */
    @Override
    ConnectionEventListener3 getListener() {
        return new ConnectionEventListener3() {
            public void fireConnected(String connectionId, int statusCode, String description) { }
            public void fireConnectionRequest(String connectionId, int remotePort, boolean[] accept) { onConnectionRequest(connectionId, remotePort, accept); }
            public void fireDataIn(String connectionId, byte[] dataIn, boolean eol) { onDataIn(connectionId, dataIn, eol); }
            public void fireDisconnected(String connectionId, int statusCode, String description) { }
            public void fireError(String connectionId, int errorCode, String description) { }
            public void fireReadyToSend(String connectionId) { }
            public void fireSSLClientAuthentication(String connectionId, byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) { }
            public void fireSSLConnectionRequest(String connectionId, String supportedCipherSuites, String supportedSignatureAlgs, int[] certStoreType, String[] certStore, String[] certPassword, String[] certSubject) { }
            public void fireSSLStatus(String connectionId, String message) { }
        };
    }

    /** Sends response bytes on the connection. */
    public void sendResponse(String connectionId, byte[] data) throws ProtocolException {
        send(connectionId, data);
    }

    /** Ends the response by closing its connection. */
    public void finishResponse(String connectionId) throws ProtocolException {
        disconnect(connectionId);
    }

    public void stop() throws ProtocolException {
        stopServer();
    }


    public void setCollecting(boolean z) {
        this.collecting = z;
    }

    public boolean isCollecting() {
        return this.collecting;
    }

    public void beginSession(String str, int i) throws ProtocolException {
        // Stops any earlier listener first, so a repeated call starts afresh; a null or empty host
        // leaves the local host unchanged.
        stopServer();
        if (!StringUtil.isNullOrEmpty(str)) {
            setLocalHost(str);
        }
        setReuseAddress(true);
        setActive(true);
    }

    public void stopServer() throws ProtocolException {
        // Turning collecting off first means data still arriving during shutdown is ignored
        // instead of buffered.
        this.collecting = false;
        shutdown();
        // keep processing events until every connection has gone
        while (!getConnections().isEmpty()) {
            // Processing the owner's events inside the loop is what lets the pending
            // disconnections be handled, while the wait on syncObject paces each pass.
            this.owner.processEvents();
            NetworkUtils.waitFor(syncObject, 20);
        }
        setActive(false);
    }

    protected boolean isInternalListener() {
        return true;
    }

    protected void onDataIn(String str, byte[] bArr, boolean z) {
        // Empty chunks, and any chunk arriving while collecting is off, are dropped and never
        // buffered.
        if (this.collecting && bArr.length > 0) {
            this.buffer.append(StringUtil.bytesToString(bArr));
            if (!z) {
                return;
            }
            String request = this.buffer.getText();
            // Example: the head "GET /cb?code=x HTTP/1.1" yields "/cb?code=x", the text from index
            // 4 up to the next space. Other methods, and a GET line with no second space, are
            // skipped, but the buffer is cleared in every case.
            if (request.startsWith("GET ") && request.indexOf(' ', 4) > 0) {
                this.owner.processHeader(str, request.substring(4, request.indexOf(' ', 4)));
            }
            this.buffer.clear();
        }
    }

    protected void onConnectionRequest(String str, int i, boolean[] zArr) {
        // Accepts every connection request by setting the single out-flag.
        zArr[0] = true;
    }
}
