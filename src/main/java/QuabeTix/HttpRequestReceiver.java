package QuabeTix;

/**
 * Local listener that catches one GET redirect for the OAuth client.
 */
class HttpRequestReceiver extends ConnectionManager {
    private OAuthClient owner = null;
    private boolean collecting = false;
    private ContentLines buffer = new ContentLines();

    public HttpRequestReceiver(OAuthClient oAuthClient, Object obj) {
        super(oAuthClient, obj);
        this.owner = oAuthClient;
        setKeepAlive(true);
        setBufferSize(65536);
    }

    public void setCollecting(boolean z) {
        this.collecting = z;
    }

    public boolean isCollecting() {
        return this.collecting;
    }

    /**
     * Tears down any earlier session before listening, optionally on the given local host.
     */
    public void beginSession(String str, int i) throws ProtocolException {
        prepare();
        resetState();
        if (!CoreUtil.isEmpty(str)) {
            setLocalHost(str);
        }
        setReuseAddress(true);
        setActive(true);
        setListening(true);
    }

    /**
     * Pumps client events every 20 ms until all connections have closed, then deactivates.
     */
    public void prepare() throws ProtocolException {
        this.collecting = false;
        setListening(false);
        shutdownConnections(false, false);
        // keep processing events until every connection has gone
        while (!isIdle()) {
            this.owner.doEvents();
            waitMillis(20);
        }
        setActive(false);
    }

    @Override
    protected boolean isInternalListener() {
        return true;
    }

    @Override
    protected void onDataIn(String str, byte[] bArr, boolean z) {
        // Data is buffered until the chunk flagged complete; only then is a GET target taken and
        // passed on.
        if (this.collecting && bArr.length > 0) {
            this.buffer.append(bArr);
            if (!z) {
                return;
            }
            if (this.buffer.startsWith("GET ")) {
                ContentLines contentLines = this.buffer;
                // Keeps what lies between "GET " and the next space, which is the request target.
                contentLines.retainRange(4, contentLines.indexOf(" "));
                this.owner.handleRedirect(str, this.buffer.getContent());
            }
            this.buffer.clear();
        }
    }

    @Override
    protected void onConnectionRequest(String str, int i, boolean[] zArr) {
        // Every incoming connection is accepted.
        zArr[0] = true;
    }
}
