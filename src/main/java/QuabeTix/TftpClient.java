/*
 * Implements a TFTP client on `UdpControl`. `getFile` and `putFile` run one blocking transfer that
 * sends a read or write request and then trades DATA and ACK packets one at a time. `sendAndWait`
 * sends `sendBuffer` and waits on `syncObject` until `dispatchData`, which handles each incoming
 * datagram, copies a matching reply into `receiveBuffer`, sets `opcode` and `ackReceived`, and
 * wakes it; unanswered packets are resent up to `retries` times. The `state` field keeps to one
 * transfer at a time, and progress goes to the parent when it is a `TransferListener`.
 */
package QuabeTix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TftpClient extends UdpControl {
    /**
     * Payload bytes per DATA packet; starts at 512, and an option acknowledgement from the server
     * can change it during a request.
     */
    private int blockSize;
    /**
     * Zero when idle, otherwise the direction of the running transfer: 1 for get, 2 for put.
     */
    private int state;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private boolean closeStreamAfterTransfer = true;
    /**
     * 65468 is the largest block size, 65464, plus the 4-byte opcode and block-number header.
     */
    private byte[] receiveBuffer = new byte[65468];
    private byte[] sendBuffer = new byte[65468];
    private int sendLength = 0;
    private int receiveLength = 0;
    /**
     * Source port the server answers from; stays 0 until the first reply of a transfer is adopted.
     */
    private int transferId = 0;
    private TransferListener listener = null;
    private String localFile = "";
    private String remoteFile = "";
    private int retries = 3;
    private int serverPort = 69;
    private int timeoutSeconds = 5;
    /**
     * Set by `dispatchData` when the reply matches what the sender waits for, and cleared before
     * each send.
     */
    private boolean ackReceived = false;
    private int opcode = 0;
    /**
     * Block number the next matching packet must carry; wraps to `rollOverNumber` after 65535.
     */
    private int blockNumber = 0;
    private int rollOverNumber = 0;
    private boolean rolloverEnabled = false;
    private int transferMode = 0;

    public TftpClient(Object parent, Object appBase) throws ProtocolException {
        super(parent, appBase);
        this.blockSize = 512;
        this.state = 0;
        if (parent instanceof TransferListener) {
            this.listener = (TransferListener) parent;
        }
        resetState();
    }

    @Override // QuabeTix.UdpControl
    public void dispose() {
        resetState();
    }

    /**
     * Restores every transfer setting to its default, including ones the user set such as local
     * and remote file, retries and server port. `blockSize` is left unchanged, so a size set
     * earlier or accepted from a server still applies.
     */
    private void resetState() {
        this.state = 0;
        this.inputStream = null;
        this.outputStream = null;
        this.closeStreamAfterTransfer = true;
        this.receiveBuffer = new byte[65468];
        this.sendBuffer = new byte[65468];
        this.sendLength = 0;
        this.receiveLength = 0;
        this.transferId = 0;
        this.localFile = "";
        this.remoteFile = "";
        this.retries = 3;
        this.serverPort = 69;
        this.timeoutSeconds = 5;
        this.ackReceived = false;
        this.opcode = 0;
        this.blockNumber = 0;
        this.rollOverNumber = 0;
        this.rolloverEnabled = false;
        this.transferMode = 0;
        setTimeout(60);
    }

    public void getFile() throws ProtocolException {
        transfer(1);
    }

    public void putFile() throws ProtocolException {
        transfer(2);
    }

    /**
     * A stream and a local file name are exclusive: a non-null stream clears the file name, and a
     * non-empty file name clears both streams.
     */
    public void setOutputStream(OutputStream value) throws ProtocolException {
        this.outputStream = value;
        if (this.outputStream != null) {
            this.localFile = "";
        }
    }

    public void setInputStream(InputStream value) throws ProtocolException {
        this.inputStream = value;
        if (this.inputStream != null) {
            this.localFile = "";
        }
    }

    @Override // QuabeTix.UdpControl
    protected String processConfigProperty(ConfigEntry config) throws ProtocolException {
        if (config.matchesName("CloseStreamAfterTransfer")) {
            if (!config.isNameOnly()) {
                this.closeStreamAfterTransfer = config.getBoolean();
                return "";
            }
            return "" + this.closeStreamAfterTransfer;
        }
        if (config.matchesName("TransferMode")) {
            if (config.isNameOnly()) {
                return "" + getTransferMode();
            }
            setTransferMode(config.getInteger());
        } else if (config.matchesName("BlockSize")) {
            if (config.isNameOnly()) {
                return "" + getBlockSize();
            }
            setBlockSize(config.getInteger());
        } else if (config.matchesName("RollOverNumber")) {
            if (config.isNameOnly()) {
                return "" + getRollOverNumber();
            }
            setRollOverNumber(config.getInteger());
        } else if (config.matchesName("SendRolloverOption")) {
            if (config.isNameOnly()) {
                return "" + isRolloverEnabled();
            }
            setRolloverEnabled(config.getBoolean());
        } else {
            return super.processConfigProperty(config);
        }
        return "";
    }

    public String getLocalFile() {
        return this.localFile;
    }

    public void setLocalFile(String value) {
        this.localFile = StringUtil.normalize(value);
        if (this.localFile.length() != 0) {
            this.outputStream = null;
            this.inputStream = null;
        }
    }

    public void setRemoteFile(String value) {
        this.remoteFile = value == null ? "" : value;
    }

    public String getRemoteFile() {
        return this.remoteFile;
    }

    public void setTransferTarget(String value) throws ProtocolException {
        setRemoteHost(value);
    }

    public String getTransferTarget() {
        return getRemoteHost();
    }

    public void setRetries(int value) {
        // Negative values become 0, meaning one send and no resends.
        this.retries = value <= 0 ? 0 : value;
    }

    public int getRetries() {
        return this.retries;
    }

    public void setTimeoutSeconds(int value) {
        this.timeoutSeconds = value;
    }

    public int getTimeoutSeconds() {
        return this.timeoutSeconds;
    }

    public void setServerPort(int value) {
        this.serverPort = value;
    }

    public int getServerPort() {
        return this.serverPort;
    }

    public int getTransferMode() {
        return this.transferMode;
    }

    public void setTransferMode(int value) {
        this.transferMode = value;
    }

    public boolean isIdle() {
        return this.state == 0;
    }

    /**
     * Direction 1 downloads, 2 uploads, and 0 wakes a transfer that is waiting instead of starting
     * one.
     */
    public void transfer(int direction) throws ProtocolException {
        runTransfer(direction);
    }

    private void runTransfer(int direction) throws ProtocolException {
        if (direction == 0) {
            interruptWait();
            return;
        }
        // The busy check and the claim of `state` happen under one lock, so a second caller gets
        // error 130 instead of a second transfer.
        synchronized (this.syncObject) {
            if (this.state != 0) {
                throw new ProtocolException(130, "Busy performing current action.");
            }
            setError(null);
            this.state = direction;
        }
        if (direction != 0) {
            // Port 0 lets the system pick the local port; the server answers from a new port that
            // dispatchData then adopts; each transfer adopts its own.
            this.transferId = 0;
            setLocalPort(0);
            setRemotePort(this.serverPort);
            setActive(true);
        }
        InputStream input = null;
        OutputStream output = null;
        try {
            if (direction == 1) {
                // Without a caller stream, the download is written to a file opened at
                // `localFile`.
                if (this.outputStream == null) {
                    if (this.localFile.length() == 0) {
                        throw new ProtocolException(126, "A valid local file must be provided for put operations.");
                    }
                    try {
                        output = new BufferedOutputStream(new FileOutputStream(this.localFile));
                    } catch (IOException e) {
                        throw new ProtocolException(127, "Cannot open local file: " + ProtocolException.describe(e));
                    }
                } else {
                    output = this.outputStream;
                }
                this.receiveLength = 0;
                // The server must answer the read request with DATA block 1, or with an option
                // acknowledgement or an error, before `dispatchData` counts the reply as a match.
                this.blockNumber = 1;
                sendRequest((byte) 1);
                // An option acknowledgement (opcode 6) is answered with ACK 0. In `sendAck` the
                // packet carries block 0, then the number advances to 1, so the wait ends on DATA
                // block 1.
                if (this.opcode == 6) {
                    this.blockNumber = 0;
                    sendAck(true);
                } else if (this.opcode == 3 && getBlockSize() != 512) {
                    // Data without an option acknowledgement means the server uses the default size.
                    setBlockSize(512);
                }
                if (this.opcode != 3) {
                    throw new ProtocolException(123, "Wrong response from server.");
                }
                synchronized (this.syncObject) {
                    notifyStart(1);
                    notifyProgress(1, 0, 0, EMPTY_BYTES);
                }
                do {
                    // The first 4 bytes of a DATA packet are the opcode and block number, so the
                    // rest is payload.
                    int numDataBytes = this.receiveLength - 4;
                    byte[] data;
                    if (output != null) {
                        try {
                            output.write(this.receiveBuffer, 4, numDataBytes);
                            data = EMPTY_BYTES;
                        } catch (IOException e2) {
                            throw new ProtocolException(128, "Cannot write to local file: " + ProtocolException.describe(e2));
                        }
                    } else {
                        data = new byte[numDataBytes];
                        System.arraycopy(this.receiveBuffer, 4, data, 0, numDataBytes);
                    }
                    synchronized (this.syncObject) {
                        // Bytes so far are the full blocks before this one plus this block's
                        // payload; for example, block 3 of 512 carrying 100 bytes gives 1124. The
                        // total size is unknown, so percent is always 100.
                        notifyProgress(1, ((this.blockNumber - 1) * getBlockSize()) + numDataBytes, 100, data);
                    }
                    // a block shorter than the block size is the last one
                    if (numDataBytes < getBlockSize()) {
                        // The final ACK is sent without waiting, since the server sends nothing
                        // further.
                        sendAck(false);
                        synchronized (this.syncObject) {
                            notifyEnd(1);
                        }
                        return;
                    }
                    // Acknowledges this block, advances `blockNumber`, and waits for the next DATA
                    // packet.
                    sendAck(true);
                } while (this.opcode == 3);
                throw new ProtocolException(123, "Wrong response from server.");
            } else if (direction == 2) {
                if (this.inputStream == null) {
                    if (this.localFile.length() == 0) {
                        throw new ProtocolException(126, "A valid local file must be provided for put operations.");
                    }
                    try {
                        input = new BufferedInputStream(new FileInputStream(this.localFile));
                    } catch (IOException e5) {
                        throw new ProtocolException(127, "Cannot open local file: " + ProtocolException.describe(e5));
                    }
                } else {
                    input = this.inputStream;
                }
                long totalTransferSize;
                try {
                    // `available()` serves as the size estimate for percentages; 0, including on
                    // failure, makes every report say 100.
                    totalTransferSize = input.available();
                } catch (Exception e6) {
                    totalTransferSize = 0;
                }
                this.receiveLength = 0;
                // A write request is answered with ACK block 0 or an option acknowledgement.
                this.blockNumber = 0;
                sendRequest((byte) 2);
                if (this.opcode != 6 && (this.opcode != 4 || (this.receiveBuffer[2] * 256) + this.receiveBuffer[3] != 0)) {
                    throw new ProtocolException(125, "Invalid server response.");
                }
                synchronized (this.syncObject) {
                    notifyStart(0);
                    notifyProgress(0, 0, 0, EMPTY_BYTES);
                }
                // The DATA opcode is written once; only the block number bytes change for each
                // packet.
                this.sendBuffer[0] = 0;
                this.sendBuffer[1] = 3;
                // Starting at a full block makes the loop run at least once, so even an empty
                // source sends one empty DATA packet.
                int totalRead = getBlockSize();
                this.blockNumber = 1;
                // a block shorter than the block size ends the transfer
                while (totalRead == getBlockSize()) {
                    this.sendBuffer[2] = (byte) (this.blockNumber / 256);
                    this.sendBuffer[3] = (byte) (this.blockNumber % 256);
                    totalRead = 0;
                    // Fills the block completely, because `read` may return fewer bytes, and stops
                    // early only at end of stream. A 1024-byte file with 512-byte blocks sends
                    // 512, 512, then an empty block that ends the transfer.
                    while (totalRead != getBlockSize()) {
                        int n;
                        try {
                            n = input.read(this.sendBuffer, totalRead + 4, getBlockSize() - totalRead);
                        } catch (IOException e7) {
                            throw new ProtocolException(129, "Cannot read from local file: " + ProtocolException.describe(e7));
                        }
                        if (n == -1) {
                            break;
                        }
                        totalRead += n;
                    }
                    this.sendLength = totalRead + 4;
                    // Waits for an ACK carrying this block's number, resending on timeout.
                    sendAndWait(true);
                    if (this.opcode != 4) {
                        throw new ProtocolException(125, "Invalid server response.");
                    }
                    byte[] buf = new byte[totalRead];
                    System.arraycopy(this.sendBuffer, 4, buf, 0, totalRead);
                    synchronized (this.syncObject) {
                        long done = ((this.blockNumber - 1) * getBlockSize()) + totalRead;
                        // For example, with a reported size of 1024, block 1 of 512 full bytes
                        // gives done 512 and 50 percent.
                        notifyProgress(0, (int) done, totalTransferSize == 0 ? 100 : (int) ((done * 100) / totalTransferSize), buf);
                        waitFor(1);
                    }
                    // The next block number is taken only after this block is acknowledged.
                    incrementBlockNumber();
                }
                synchronized (this.syncObject) {
                    notifyEnd(0);
                }
            }
        } finally {
            // Streams opened here are always closed; caller-supplied streams are closed only when
            // `closeStreamAfterTransfer` is set.
            ProtocolException closeError = null;
            if ((this.outputStream == null || this.closeStreamAfterTransfer) && output != null) {
                try {
                    output.close();
                } catch (IOException e8) {
                    // An output close failure is thrown after cleanup; an exception thrown from
                    // `finally` replaces any already in flight. Input close failures are ignored.
                    closeError = new ProtocolException(128, "Cannot write to local file: " + ProtocolException.describe(e8));
                }
            }
            if ((this.inputStream == null || this.closeStreamAfterTransfer) && input != null) {
                try {
                    input.close();
                } catch (IOException e9) {
                }
            }
            // Deactivating and clearing `state` happen on every exit, so a failed transfer still
            // leaves the client idle.
            setActive(false);
            synchronized (this.syncObject) {
                this.state = 0;
                throwPendingError();
            }
            if (closeError != null) {
                throw closeError;
            }
        }
    }

    /**
     * Appends an option as name, NUL, decimal value, NUL at `sendLength`; for example, `blksize`
     * with 1024 adds 13 bytes.
     */
    private void appendOption(String name, int value) {
        byte[] h = StringUtil.toBytes(name);
        System.arraycopy(h, 0, this.sendBuffer, this.sendLength, h.length);
        int i = this.sendLength + h.length;
        this.sendLength = i;
        this.sendBuffer[i] = 0;
        this.sendLength++;
        byte[] h2 = StringUtil.toBytes(value + "");
        System.arraycopy(h2, 0, this.sendBuffer, this.sendLength, h2.length);
        int i2 = this.sendLength + h2.length;
        this.sendLength = i2;
        this.sendBuffer[i2] = 0;
        this.sendLength++;
    }

    /**
     * Builds a request of a zero byte, the request type, the remote file name, NUL, the mode, NUL,
     * and any options, then waits for a reply. Mode is `netascii` when `transferMode` is 1,
     * otherwise `octet`. An ERROR reply (opcode 5) throws 124 with the code from bytes 2 and 3 and
     * the text from byte 4, minus its last byte; other replies are left for the caller to check.
     */
    void sendRequest(byte requestType) throws ProtocolException {
        this.sendLength = 0;
        byte[] bArr = this.sendBuffer;
        int i = this.sendLength;
        this.sendLength = i + 1;
        bArr[i] = 0;
        byte[] bArr2 = this.sendBuffer;
        int i2 = this.sendLength;
        this.sendLength = i2 + 1;
        bArr2[i2] = requestType;
        byte[] temp = StringUtil.toBytes(this.remoteFile);
        System.arraycopy(temp, 0, this.sendBuffer, this.sendLength, temp.length);
        this.sendLength += temp.length;
        byte[] bArr3 = this.sendBuffer;
        int i3 = this.sendLength;
        this.sendLength = i3 + 1;
        bArr3[i3] = 0;
        byte[] temp2 = getTransferMode() == 1 ? StringUtil.toBytes("netascii") : StringUtil.toBytes("octet");
        System.arraycopy(temp2, 0, this.sendBuffer, this.sendLength, temp2.length);
        this.sendLength += temp2.length;
        byte[] bArr4 = this.sendBuffer;
        int i4 = this.sendLength;
        this.sendLength = i4 + 1;
        bArr4[i4] = 0;
        // `blksize` is requested only when the size differs from the default 512.
        if (512 != getBlockSize()) {
            appendOption("blksize", getBlockSize());
        }
        if (isRolloverEnabled()) {
            appendOption("rollover", getRollOverNumber());
        }
        sendAndWait(true);
        if (this.opcode == 5) {
            String errMsg = "Server error. [" + StringUtil.readBigEndian(this.receiveBuffer, 2, 2) + "] ";
            throw new ProtocolException(124, (errMsg + StringUtil.bytesToString(this.receiveBuffer, 4, (this.receiveLength - 4) - 1) + ".") + "");
        }
    }

    /**
     * Builds an ACK carrying the current block number. If the last reply matched, the number then
     * advances, so the following wait expects the next block; an ERROR reply throws 124 when
     * waiting.
     */
    void sendAck(boolean wait) throws ProtocolException {
        this.sendLength = 0;
        byte[] bArr = this.sendBuffer;
        int i = this.sendLength;
        this.sendLength = i + 1;
        bArr[i] = 0;
        byte[] bArr2 = this.sendBuffer;
        int i2 = this.sendLength;
        this.sendLength = i2 + 1;
        bArr2[i2] = 4;
        this.sendBuffer[this.sendLength] = (byte) (this.blockNumber / 256);
        this.sendBuffer[this.sendLength + 1] = (byte) (this.blockNumber % 256);
        this.sendLength += 2;
        if (this.ackReceived) {
            incrementBlockNumber();
        }
        sendAndWait(wait);
        if (!wait) {
            return;
        }
        if (this.opcode == 5) {
            String errMsg = "Server error. [" + StringUtil.readBigEndian(this.receiveBuffer, 2, 2) + "] ";
            throw new ProtocolException(124, (errMsg + StringUtil.bytesToString(this.receiveBuffer, 4, this.receiveLength - 4) + ".") + "");
        }
    }

    /**
     * Sends the current packet once and, when `wait` is set, blocks until a matching reply
     * arrives. Each deadline miss resends, so with `retries` 3 up to four sends are made before
     * error 201.
     */
    void sendAndWait(boolean wait) throws ProtocolException {
        try {
            int retriesLeft = this.retries;
            // Cleared before sending so a flag left from an earlier reply cannot end this wait.
            this.ackReceived = false;
            sendRange(this.sendBuffer, 0, this.sendLength);
            setAcceptData(true);
            if (this.ackReceived) {
                waitFor(1);
            }
            if (!wait) {
                return;
            }
            // Each wait call lasts at most the timeout plus 1 ms, and the loop checks the deadline
            // after each one.
            long deadline = System.currentTimeMillis() + this.timeoutSeconds * 1000;
            while (!this.ackReceived) {
                // Raises, on the waiting thread, any error already recorded for this transfer.
                throwPendingError();
                synchronized (this.syncObject) {
                    waitFor(this.timeoutSeconds * 1000 + 1);
                }
                // resend the packet when no answer came in time
                if (System.currentTimeMillis() >= deadline) {
                    if (retriesLeft <= 0) {
                        break;
                    }
                    sendRange(this.sendBuffer, 0, this.sendLength);
                    deadline = System.currentTimeMillis() + this.timeoutSeconds * 1000;
                    retriesLeft--;
                }
            }
            if (!this.ackReceived) {
                throw new ProtocolException(201, "Timeout.");
            }
        } finally {
            // Incoming data is refused again on every exit, including after the early return when
            // not waiting.
            setAcceptData(false);
        }
    }

    /**
     * Packets from hosts other than the remote host are ignored, and a packet larger than the
     * block size plus the 4-byte header is reported as error 122.
     */
    @Override // QuabeTix.UdpControl
    public void dispatchData(byte[] data, String host, int port) {
        if (!host.equals(getRemoteHost())) {
            return;
        }
        if (data.length > getBlockSize() + 4) {
            onError(122, "Packet too large.");
            return;
        }
        // The first reply's source port becomes this transfer's remote port; packets from any
        // other port are dropped after that.
        if (this.transferId != port) {
            if (this.transferId != 0) {
                return;
            }
            this.transferId = port;
            try {
                setRemotePort(port);
            } catch (ProtocolException e) {
            }
        }
        this.receiveLength = data.length;
        System.arraycopy(data, 0, this.receiveBuffer, 0, this.receiveLength);
        this.opcode = StringUtil.readBigEndian(this.receiveBuffer, 0, 2);
        // Any packet whose bytes 2 and 3 equal `blockNumber` counts as a match, whether DATA or
        // ACK. ERROR and option acknowledgement packets always count.
        this.ackReceived = this.opcode == 5 || this.blockNumber == StringUtil.readBigEndian(this.receiveBuffer, 2, 2) || this.opcode == 6;
        if (512 != getBlockSize() && this.opcode == 6) {
            // Expects `blksize` as the first option, starting right after the 2-byte opcode.
            if (!StringUtil.matches(StringUtil.bytesToString(this.receiveBuffer, 2, 7), "blksize")) {
                onError(131, "Unknown blocksize ack package.");
                return;
            }
            // the acknowledged block size follows the option name
            byte[] num = new byte[5];
            int length = 0;
            // The value starts at byte 10 (2 opcode bytes, 7 name bytes, 1 NUL) and is read up to
            // NUL or 5 digits; `blksize\0 1428\0` gives 1428.
            for (int k = 0; k < 5; k++) {
                if (this.receiveBuffer[k + 10] == 0) {
                    break;
                }
                length++;
                num[k] = this.receiveBuffer[k + 10];
            }
            try {
                // A value outside 8 to 65464 makes `setBlockSize` throw, which is reported as
                // error 131.
                setBlockSize(Integer.parseInt(StringUtil.bytesToString(num, 0, length)));
            } catch (Exception e2) {
                onError(131, "Unknown blocksize number.");
                return;
            }
        }
        // A match stops accepting further data and wakes the thread waiting in `sendAndWait`.
        if (this.ackReceived) {
            setAcceptData(false);
            NetworkUtils.notifyAllWaiters(this.syncObject);
        }
    }

    /**
     * Block numbers are 16 bits, so after 65535 the count restarts at the rollover number, 0 or 1.
     */
    private void incrementBlockNumber() {
        this.blockNumber++;
        if (this.blockNumber > 65535) {
            this.blockNumber = getRollOverNumber();
        }
    }

    public void notifyStart(int direction) {
        TransferListener transferListener = this.listener;
        if (transferListener != null) {
            transferListener.fireStartTransfer(direction);
        }
    }

    public void notifyProgress(int direction, int bytesTransferred, int percentDone, byte[] text) {
        TransferListener transferListener = this.listener;
        if (transferListener != null) {
            transferListener.fireTransfer(direction, bytesTransferred, percentDone, text);
        }
    }

    public void notifyEnd(int direction) {
        TransferListener transferListener = this.listener;
        if (transferListener != null) {
            transferListener.fireEndTransfer(direction);
        }
    }

    @Override // QuabeTix.UdpControl
    public void onError(int errorCode, String message) {
        TransferListener transferListener = this.listener;
        if (transferListener != null) {
            transferListener.fireError(errorCode, message);
        }
    }

    public int getBlockSize() {
        return this.blockSize;
    }

    public void setBlockSize(int value) throws ProtocolException {
        // The upper bound plus the 4-byte header equals the 65468-byte buffers.
        if (value > 65464 || value < 8) {
            throw new ProtocolException("Block size must be between 8 and 65464 .");
        }
        this.blockSize = value;
    }

    public int getRollOverNumber() {
        return this.rollOverNumber;
    }

    public void setRollOverNumber(int value) throws ProtocolException {
        if (value != 0 && value != 1) {
            throw new ProtocolException("RollOverNumber must be 1 or 0 ");
        }
        this.rollOverNumber = value;
    }

    public boolean isRolloverEnabled() {
        return this.rolloverEnabled;
    }

    public void setRolloverEnabled(boolean value) {
        this.rolloverEnabled = value;
    }
}
