/*
 * Serves as a data connection for a TransferClient. Before opening, it copies the client's
 * transfer mode, SSL objects and local host, then either connects out or accepts an incoming
 * socket. In state 2, onFinished reads the supplied InputStream and sends it in segments,
 * deflating when compression is on. Received data is inflated first, then written to the
 * OutputStream in state 3 or handed to the client in states 1 and 4 to 6. bytesDone accumulates
 * over chunks and feeds the progress reports.
 */
package QuabeTix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class LocalFileConnection extends TcpListener {
    private TransferClient client = null;

    /**
     * Running byte total across chunks; it counts inflated bytes when receiving.
     */
    private long bytesDone = 0;
    private int state = 0;

    private InputStream input = null;
    private OutputStream output = null;

    /**
     * While set, onFinished loops on waitRemaining until clearWaiting is called or the link drops.
     */
    private boolean waiting = false;

    private CompressionHelper compressor = null;
    /**
     * Holds the tail of a decoded chunk that did not end in CRLF until the next chunk completes
     * it.
     */
    private String pendingLine = null;

    private boolean eofReached = false;
    /**
     * Grace period in seconds that the upload loop waits for more input after the last data while
     * eofReached is set.
     */
    private int timeoutSeconds = 1;

    public LocalFileConnection(TransferClient client, Object owner) {
        super(owner);

        this.client = client;
        this.setReadEnabled(true);
        this.setBufferSize(65536);
    }

    @Override
	public void dispose(boolean active) {
        // The client is dropped before base disposal; any exception from the base is swallowed.
        this.client = null;
        try {
            super.dispose(active);
        }
        catch (Exception ex) {
        }
    }

    public void prepareConnection() {
        this.setTransferMode(this.client.getTransferMode());
        this.setSslClientMode(this.client.isSecure());
        if (this.client.isSecure()) {
            this.setSslTrustObject(this.client.getSslTrustObject());
            this.setSslSessionObject(this.client.getSslSessionObject());
        }

        if (this.client.isSecure())
            this.setUserObject(this.client.getUserObject());

        if (!StringUtil.isEmpty(this.client.localHost))
            this.setLocalHost(this.client.getLocalHost());
        
        this.setListening(false);

        // Setting waiting before opening holds onFinished until clearWaiting.
        this.waiting = true;
        this.openConnection(true, false);
    }

    @Override
	public void setActive(boolean active) throws ProtocolException {
        this.setTransferMode(this.client.getTransferMode());
        if (this.client.isSecure()) {
            this.setSslTrustObject(this.client.getSslTrustObject());
            this.setSslSessionObject(this.client.getSslSessionObject());
        }

        if (this.client.isSecure())
            this.setUserObject(this.client.getUserObject());

        // Unlike prepareConnection, the local host is copied even when the client's value is
        // empty.
        this.setLocalHost(this.client.getLocalHost());
        this.setListening(false);

        // Only activation sets waiting; deactivation leaves it as it was.
        if (active)
            this.waiting = true;
        super.setActive(active);
    }

    public void clearWaiting() {
        this.waiting = false;
    }

    @Override
	public void setTimeout(int seconds) {
        super.setTimeout(seconds);
    }

    public void setInputStream(InputStream input) {
        this.input = input;
    }

    public void setOutputStream(OutputStream output) {
        this.output = output;
    }

    public void setBytesDone(long bytesDone) {
        this.bytesDone = bytesDone;
    }

    @Override
	public void setError(Exception value) {
        // Errors are forwarded only while a client is attached, and null values are ignored.
        if (value != null && this.client != null)
            this.client.setError(value);
    }

    public int getState() {
        return this.state;
    }

    public void setState(int value) {
        this.state = value;

        // States 1 to 3 stop reading and switch to idleState; states 4 to 6 switch to
        // transferState and then resume reading; any other value is only stored.
        switch (value) {
        case 1:
        case 2:
        case 3:
            this.setReadEnabled(false);
            this.updateState(this.idleState);
            break;

        case 4:
        case 5:
        case 6:
            this.updateState(this.transferState);
            this.setReadEnabled(true);
            break;
        }
    }

    public void setCompression(boolean active, int level) {
        if (active) {
            this.compressor = new CompressionHelper();
            // The 0 to 9 level is scaled to 0 to 6 and truncated: level 9 gives 6 and level 5
            // gives 3.
            this.compressor.setLevel((int) (((double) level) / 9.0 * 6));
            this.setReadEnabled(false);
            this.updateState(this.idleState);
            this.pendingLine = null;
        }
        else if (this.compressor != null) {
            // Turning compression off closes and releases any existing compressor.
            this.compressor.close();
            this.compressor = null;
        }
    }

    public boolean isEofReached() {
        return this.eofReached;
    }

    public void setEofReached(boolean value) {
        this.eofReached = value;
    }

    public int getTimeoutSeconds() {
        return this.timeoutSeconds;
    }

    public void setTimeoutSeconds(int value) {
        this.timeoutSeconds = value;
    }

    private void deliverData(byte[] bytes, int direction) {
        this.client.rawData = bytes;

        String line = this.client.getCharsetConverter().decode(bytes);
        // With compression on, lines split across chunks are joined before reaching writeLine;
        // without it, each chunk is written as one line.
        if (this.compressor != null) {
            String[] lines = StringUtil.split(line, "\r\n");

            for (int i = 0; i < lines.length; i++) {
                // A last piece without a terminating CRLF is kept, and it is appended to any
                // pending text when it is also the only piece.
                if (i == lines.length - 1 && !line.endsWith("\r\n"))
                    this.pendingLine = (i == 0 && this.pendingLine != null) ? this.pendingLine + lines[i] : lines[i];
                else {
                    // For example, after chunk "a\r\nb" writes "a" and keeps "b", a chunk "c\r\n"
                    // writes "bc".
                    if (i == 0 && this.pendingLine != null) {
                        lines[i] = this.pendingLine + lines[i];
                        this.pendingLine = null;
                    }
                    this.client.writeLine(lines[i], direction);
                }
            }
        }
        else {
            this.client.writeLine(line, direction);
        }
    }

    @Override
	protected boolean isIdle() {
        return !this.isConnected();
    }

    @Override
	protected boolean handleConnection(Socket socket) {
        String remoteHost = NetworkUtils.getRemoteAddress(socket);
        
        // On a secure link, a peer whose address matches the client's remote IP keeps the client's
        // host name rather than the bare address.
        if (remoteHost.equals(this.client.getRemoteHostIp()) && !remoteHost.equals(this.client.getRemoteHost()) && this.client.isSecure())
            this.setRemoteHost(this.client.getRemoteHost());
        else
            this.setRemoteHost(remoteHost);

        this.setRemotePort(NetworkUtils.getRemotePort(socket));
        // Once a socket is accepted, listening stops and the socket is adopted before the
        // connection opens.
        this.stopListening(false);
        this.setSocket(socket);
        this.openConnection(true, false);

        return true;
    }

    @Override
	public void onFinished(int errorCode, String errorDescription) {
        while (this.waiting && this.isConnected())
            this.waitRemaining();

        // A dropped link resets the state to 0 only when it ended with an error.
        if (!this.isConnected()) {
            if (errorCode != 0)
                this.state = 0;
            return;
        }

        // Setting connectState before starting the handshake keeps this branch from running again
        // while connectState stays 2.
        if (this.getSslMode() == 2 && this.connectState == 0) {
            this.connectState = 2;
            this.startSslHandshake(0);
            return;
        }

        if (this.client != null) {
            if (this.state == 2) {
                try {
                    this.client.setDirection(0);
                    // An output buffer size of zero falls back to 64 KiB reads.
                    byte[] bytes = new byte[this.getOutBufferSize() == 0 ? 65536 : this.getOutBufferSize()];

                    // The deadline is renewed after every chunk sent.
                    DateTime lastDataTime = (new DateTime()).addSeconds(this.timeoutSeconds);
                    boolean done = false;

                    // While eofReached is set, an empty read keeps waiting for more data until the timeout runs out.
                    while (!done) {
                        int count = this.input.read(bytes, 0, bytes.length);
                        // Data that arrives after the link drops ends the loop without being sent.
                        if (count > 0 && this.isConnected()) {
                            if (this.compressor != null) {
                                // The deflated output goes into its own array, so the read buffer
                                // keeps its full length.
                                byte[] deflated = this.compressor.deflateRange(bytes, 0, count);
                                this.sendSegmentedRange(deflated, 0, deflated.length, 3);
                            }
                            else
                                this.sendSegmentedRange(bytes, 0, count, 3);
                            this.bytesDone += count;

                            // While eofReached is set, progress is reported as -1 instead of the
                            // byte count.
                            this.client.reportProgress(0, this.eofReached ? -1 : this.bytesDone, this.idleState);
                            lastDataTime = (new DateTime()).addSeconds(this.timeoutSeconds);
                        }
                        else if (this.eofReached && count <= 0 && lastDataTime.compareWith(DateTime.create()) > 0)
                            this.client.waitRemaining();
                        else
                            done = true;
                    }
                }
                catch (IOException ex) {
                    // Read failures become error 303 on the client; other exceptions go through
                    // onError with the same code.
                    this.client.setError(new ProtocolException(303,
                            "Could not read LocalFile: " + ProtocolException.describe(ex)));
                }
                catch (Exception ex) {
                    this.client.onError(303, ex.getMessage());
                }
                finally {
                    // The transfer state is reset and the connection is closed whether the upload
                    // ended normally or failed.
                    this.client.setTransferState(0);
                    this.openConnection(false, false);
                }
            }
            else {
                // Any state other than 2 sets the direction to 1 and turns listening back on.
                this.client.setDirection(1);
                this.setListening(true);
            }
        }
    }

    @Override
	public void onDisconnect(int errorCode, String errorDescription) {
        // Closing a sending connection leaves the client's transfer state unchanged; every other
        // state marks it 1.
        if (this.state != 2) {
            this.client.setTransferState(1);
        }
        if (this.compressor != null) {
            this.compressor.close();
            this.compressor = null;
        }
        this.state = 0;
    }

    @Override
	public void onDataReceived(byte[] bytes, boolean eom) {
        long count = 0;
        // Inflating first means that both bytesDone and the progress count reflect decompressed
        // data.
        if (this.compressor != null)
            bytes = this.compressor.inflate(bytes, 0, bytes.length);
        this.bytesDone += bytes.length;
        count = this.bytesDone;

        // Data received in states 0 and 2 is counted but otherwise dropped.
        switch (this.state) {
        case 3:
            try {
                this.output.write(bytes, 0, bytes.length);
                this.client.reportProgress(1, count, this.idleState);
            }
            catch (IOException ex) {
                // A write failure is thrown as error 304 instead of being stored on the client.
                throw new ProtocolException(304,
                        "Can't write to LocalFile: " + ProtocolException.describe(ex));
            }
            break;

        case 4:
        case 5:
        case 6:
        case 1:
            // State 1 hands the raw bytes to the client; states 4 to 6 decode them into lines and
            // pass the state as the direction.
            if (this.state == 1)
                this.client.reportData(1, count, bytes);
            else
                this.deliverData(bytes, this.state);
            break;
        }
    }

    @Override
	public void onError(int errorCode, String errorDescription) {
        // Errors and SSL status messages are passed on to the client with the "[DI]" prefix.
        this.client.onError(errorCode, "[DI] " + errorDescription);
    }

    @Override
	public void onTransfer(int direction) {
        // The client is notified before the base handling runs.
        this.client.onTransfer(direction);
        super.onTransfer(direction);
    }

    @Override
	public void fireSSLStatus(String message) {
        this.client.fireSSLStatus("[DI] " + message);
    }

}
