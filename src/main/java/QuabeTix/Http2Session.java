/*
 * Holds one HTTP/2 connection's state on top of an HttpClient: settings values, local and remote
 * HeaderTables, flow-control windows, the next stream id and an idle deadline.
 * sendConnectionPreface runs first and writes the preface, a settings frame and a window update.
 * openStream then creates a CertificateContext for the current stream, and dispatchData,
 * flushStream, sendData and checkIdleTimeout forward to it. Every write goes through sendRaw to
 * the connection and pushes the idle deadline forward.
 */
package QuabeTix;

import java.util.Vector;

class Http2Session {
    private HttpClient connection = null;

    private HeaderTable localStreams = new HeaderTable();
    private HeaderTable remoteStreams = new HeaderTable();
    private CertificateContext frameDispatcher = null;

    private boolean settingsSent = false;
    /**
     * Starts at 1, and openStream adds 2 each time, so streams get ids 1, 3, 5 and so on.
     */
    private int nextStreamId = 1;

    private int headerTableSize = 4096;
    private int enablePush = 0;
    private int maxConcurrentStreams = 100;
    /**
     * Sent in the preface both as a setting and as the window-update amount. resetDefaults leaves
     * it as set.
     */
    private int initialWindowSize = 2097152;
    private int windowSize = 65535;
    private int maxFrameSize = 16384;
    private int maxHeaderListSize = 32768;
    /**
     * Starts at 65535, the HTTP/2 default window. The preface adds initialWindowSize, so with
     * 2097152 it becomes 2162687.
     */
    public int connectionWindow = 65535;
    public int streamWindow = 65535;

    private String serverName = "";
    private int idleTimeout = 0;
    /**
     * Absolute time in milliseconds from System.currentTimeMillis. It stays zero until the first
     * send and is refreshed on every send while idleTimeout is positive.
     */
    private long idleDeadline = 0L;

    Http2Session(HttpClient connection){
        this.connection = connection;

        resetDefaults();
    }

    public HeaderTable getLocalStreams(){
        return localStreams;
    }

    public HeaderTable getRemoteStreams(){
        return remoteStreams;
    }

    public int getConnectionLimit(){
        return connection.getMaxConnections();
    }

    public int getHeaderTableSize(){
        return headerTableSize;
    }

    public int getEnablePush(){
        return enablePush;
    }

    public int getInitialWindowSize(){
        return initialWindowSize;
    }

    public int getWindowSize(){
        return windowSize;
    }

    public int getMaxFrameSize(){
        return  maxFrameSize;
    }

    public String getServerName() {
        return serverName;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public boolean isSettingsSent(){
        return settingsSent;
    }

    /**
     * Drops the connection reference, so any later method that uses connection throws
     * NullPointerException.
     */
    public void release(){
        connection = null;
    }

    /**
     * initialWindowSize, maxFrameSize, streamWindow, serverName and idleTimeout are not touched,
     * so they keep their values across a reset. frameDispatcher becomes null, so openStream is
     * needed again before dispatchData or flushStream.
     */
    public void resetDefaults(){
        frameDispatcher = null;

        localStreams.reset();
        remoteStreams.reset();

        headerTableSize = 4096;
        enablePush = 0;
        maxConcurrentStreams = 100;
        windowSize = 65535;
        maxHeaderListSize = 32768;

        settingsSent = false;
        nextStreamId = 1;

        connectionWindow = 65535;
    }

    public void sendConnectionPreface(){
        // The fixed client preface has to precede every frame, so it is written before the
        // settings.
        connection.writeLine("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n");

        PropertyRecord settings = new PropertyRecord();
        settings.setDepth(maxConcurrentStreams);
        settings.setTimeout(initialWindowSize);

        sendAll(settings.encode());
        logDebug("Send HTTP/2 Frame type is SettingsFrame(" + settings.getFrameType() + ").", "HTTP2");

        ModeZLevelMessage windowUpdate = new ModeZLevelMessage();
        windowUpdate.setLevel(initialWindowSize);

        sendAll(windowUpdate.encode());
        logDebug("Send HTTP/2 Frame type is WindowUpdateFrame(" + windowUpdate.getFrameType() + ").", "HTTP2");
        // Mirrors the window update just sent: the connection window grows by the same amount.
        connectionWindow+=initialWindowSize;
        settingsSent = true;
    }

    public void openStream(Vector records, boolean isRequest){
        // A new dispatcher replaces the previous one, so only the most recently opened stream is
        // reachable through this session.
        frameDispatcher = new CertificateContext(this);
        frameDispatcher.setStreamId(nextStreamId);
        frameDispatcher.openStream(records, isRequest);
        nextStreamId+=2;
    }

    public void dispatchData(byte[] data, int id, int length, boolean finalFragment){
        // frameDispatcher is dereferenced directly, so openStream must have run since construction
        // or the last reset. Data is passed on only while the dispatcher has a stream.
        if(frameDispatcher.getStream() != null){
            frameDispatcher.dispatchData(data, id, length, finalFragment);
        }
    }

    public void checkIdleTimeout(){
        // A zero or negative timeout turns the check off.
        if(idleTimeout <= 0) return;

        if(System.currentTimeMillis() > idleDeadline && frameDispatcher != null) {
            // frameDispatcher may be unset, because an idle deadline can exist before any stream
            // was opened.
            frameDispatcher.checkTimeout();
        }
    }

    public void flushStream(){
        if(frameDispatcher.getStream() != null){
            frameDispatcher.flushStream();
        }
    }

    public void resetSession(){
        resetDefaults();
    }

    public void flush(){
        connection.flushOutput();
    }

    public void setHeaderTableSize(int headerTableSize) {
        this.headerTableSize = headerTableSize;
    }

    public void setEnablePush(int enablePush) {
        this.enablePush = enablePush;
    }

    public void setMaxConcurrentStreams(int maxConcurrentStreams) {
        this.maxConcurrentStreams = maxConcurrentStreams;
    }

    public void setInitialWindowSize(int initialWindowSize) {
        this.initialWindowSize = initialWindowSize;
    }

    public void setWindowSize(int windowSize){
        this.windowSize = windowSize;
    }

    public void setMaxFrameSize(int maxFrameSize) {
        this.maxFrameSize = maxFrameSize;
    }

    public void setMaxHeaderListSize(int maxHeaderListSize) {
        this.maxHeaderListSize = maxHeaderListSize;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public void sendData(byte[] data, int id, boolean sendWindowUpdate){
        if(idleTimeout > 0) {
            // idleTimeout is in seconds; for example, 30 sets the deadline 30000 ms ahead.
            idleDeadline = System.currentTimeMillis() + (idleTimeout * 1000);
        }

        if(frameDispatcher != null && frameDispatcher.getStream() != null) {
            frameDispatcher.sendData(data, id, sendWindowUpdate);
        }
    }

    public void sendAll(byte[] data){
        if(idleTimeout > 0) {
            idleDeadline = System.currentTimeMillis() + (idleTimeout * 1000);
        }

        sendRaw(data, 0, data.length, 1);
    }

    public void sendRaw(byte[] data, int id, int length, int count){
        if(idleTimeout > 0) {
            idleDeadline = System.currentTimeMillis() + (idleTimeout * 1000);
        }

        connection.sendRange(data, id, length, count);
    }

    public void setOption(int option, Object value){
        connection.handleEvent(option, value);
    }

    public void logInfo(String msg, String tag){
        connection.logError(msg, tag);
    }

    public void logDebug(String msg, String tag){
        connection.logDebug(msg, tag);
    }
}
