/*
 * Runs a POP3 mail session on top of NetworkClient. Each public operation maps to a numbered
 * action that executeAction runs one at a time under syncObject, sending commands through
 * sendPopCommand, which fails on any reply not starting with "+". Retrieval and listing set
 * responseMode and block in waitForData while fireDataInEvent receives the incoming lines and
 * parses them as headers (1), dot-stuffed body (2), LIST (3) or UIDL (4) lines; setting
 * responseMode back to 0 ends that wait. Per-message state such as headers, the message buffer and
 * the cached size and UID is cleared by setMessageNumber and resetMessage. Status, header and
 * transfer events go to an optional PopEventListener.
 */
package QuabeTix;

import java.io.OutputStream;
import java.util.Vector;

public class Pop3Client extends NetworkClient {
    protected static final byte[] PLUS_BYTES = StringUtil.toBytes("+");
    protected static final byte[] STLS_BYTES = StringUtil.toBytes("STLS\r\n");

    /**
     * Running count of body bytes reported to the listener; each completed line adds 2 more for
     * its line end.
     */
    private long transferredBytes;
    /**
     * Text of the server greeting from its first "<" onward, used by APOP; connectToServer sets it
     * to null, so it stays null when the new greeting has no "<".
     */
    private String timestamp = "";
    /**
     * 0 means idle; otherwise holds the number of the action executeAction is running, which makes
     * a second concurrent action fail as busy.
     */
    private int currentAction = 0;
    /**
     * Selects how fireDataInEvent treats incoming lines: 0 normal replies, 1 headers, 2 message
     * body, 3 LIST entries, 4 UIDL entries; waitForData loops until it returns to 0.
     */
    private int responseMode = 0;
    private int messageCount = 0;
    private long totalSize = 0L;
    private int messageNumber = 1;
    /**
     * 0 retrieves the whole message with RETR, a positive n sends TOP with n body lines, and -1
     * (set only inside retrieveHeaders) sends TOP with 0 lines.
     */
    private int topLines = 0;
    private boolean includeHeaders = false;
    private String customCommand = "";
    private String userName = "";
    private String password = "";
    private String authIdentity = "";
    private boolean autoDecodeHeaders = true;
    private String currentHeaderName = "";
    private Vector headers = new Vector();
    /**
     * Null until a retrieval starts or after the message number changes; resetMessage replaces it
     * with an empty builder that collects the raw message when populateMessageText is on.
     */
    private ByteBuilder messageBuffer = null;
    /**
     * Cached size from "LIST n"; 0 means not fetched yet, so getMessageSize queries the server
     * again.
     */
    private int messageSize = 0;
    /**
     * Cached UIDL value for the current message; null means getUniqueId must query the server.
     */
    private String uniqueId = null;
    /**
     * True when the previous body chunk ended a line, so a "." at the start of the next chunk is
     * at the start of a line and is treated as stuffing or as the terminator.
     */
    private boolean pendingLineEnd = false;
    private boolean fetchMessageSize = false;
    /**
     * Upper limit on stored headers; -1 means no limit.
     */
    private int maxHeaders = -1;
    private Vector recipients = new Vector();
    /**
     * Index in headers of the last stored named header, used to re-parse TO and CC recipients when
     * continuation lines arrive.
     */
    private int lastHeaderIndex = -1;
    /**
     * Raw value of the previous header line, checked by handleHeader to join adjacent encoded
     * words.
     */
    private String previousLine = "";
    private String subject = "";
    private String from = "";
    private String date = "";
    private String cc = "";
    private String replyTo = "";
    private String to = "";
    /**
     * Charset set through the "charset" or "encoding" config entries; resetWaiter hands it to the
     * charset converter at the start of every action.
     */
    private String charset = "";
    private boolean allowTerminationOctetInBody = false;
    private PopEventListener listener = null;
    private boolean populateMessageText = true;

    /**
     * A constructor argument that implements PopEventListener becomes the event target; the remote
     * port defaults to 110, and a failure to set it is ignored.
     */
    public Pop3Client(Object obj, Object licInfo) {
        super(obj, licInfo);
        if (obj instanceof PopEventListener) {
            this.listener = (PopEventListener)obj;
        }
        this.setEol(NetworkClient.CRLF_BYTES);
        try {
            this.setRemotePort(110);
        } catch (ProtocolException protocolException) {
            // empty catch block
        }
        this.mode = 110;
    }

    @Override
    public void setEventTargets(Object customizer) {
        if (customizer instanceof PopEventListener) {
            this.listener = (PopEventListener)customizer;
        }
        super.setEventTargets(customizer);
    }

    @Override
    public void setAuthMechanism(int reason) throws ProtocolException {
        if (reason == 6) {
            throw new ProtocolException(702, "This functionality is not available in the Java edition.");
        }
        super.setAuthMechanism(reason);
    }

    @Override
    protected String processConfigProperty(ConfigEntry entry) throws ProtocolException {
        if (entry.matchesName("MaxHeaders")) {
            if (entry.isNameOnly()) {
                return "" + this.maxHeaders;
            }
            this.maxHeaders = entry.getInteger();
        } else if (entry.matchesName("IncludeHeaders")) {
            if (entry.isNameOnly()) {
                return "" + this.includeHeaders;
            }
            this.includeHeaders = entry.getBoolean();
        } else if (entry.matchesName("GetMessageSize")) {
            if (entry.isNameOnly()) {
                return "" + this.fetchMessageSize;
            }
            this.fetchMessageSize = entry.getBoolean();
        } else if (entry.matchesName("AuthorizationIdentity")) {
            if (entry.isNameOnly()) {
                return "" + this.authIdentity;
            }
            this.authIdentity = entry.getValue();
        } else if (entry.matchesName("AutoDecodeHeaders")) {
            if (entry.isNameOnly()) {
                return "" + this.isAutoDecodeHeaders();
            }
            this.setAutoDecodeHeaders(entry.getBoolean());
        } else if (entry.matchesName("PopulateMessageText")) {
            if (entry.isNameOnly()) {
                return "" + this.populateMessageText;
            }
            this.populateMessageText = entry.getBoolean();
        } else if (entry.matchesName("charset") || entry.matchesName("encoding")) {
            if (!entry.isNameOnly()) {
                this.charset = entry.getRawValue();
            }
            return super.processConfigProperty(entry);
        } else if (entry.matchesName("AllowTerminationOctetInBody")) {
            if (entry.isNameOnly()) {
                return "" + this.allowTerminationOctetInBody;
            }
            this.allowTerminationOctetInBody = entry.getBoolean();
        } else {
            return super.processConfigProperty(entry);
        }
        return "";
    }

    public void login() throws ProtocolException {
        this.runAction(1);
    }

    public void deleteMessage() throws ProtocolException {
        this.runAction(4);
    }

    @Override
    public void disconnect() throws ProtocolException {
        this.runAction(2);
    }

    @Override
    public void reset() throws ProtocolException {
        this.runAction(5);
        this.charset = "";
    }

    @Override
    public void interrupt() throws ProtocolException {
        // Clearing responseMode under the same lock makes the loop condition in waitForData false,
        // so a blocked retrieval or listing can stop waiting.
        Object object = this.syncObject;
        synchronized (object) {
            super.interrupt();
            this.responseMode = 0;
        }
    }

    public void retrieve() throws ProtocolException {
        // With GetMessageSize on, the expected total comes from "LIST n" so progress percentages
        // can be computed; otherwise the total is 0.
        this.streams[1].total = this.fetchMessageSize ? this.getMessageSize() : 0L;
        this.runAction(3);
    }

    public void retrieveHeaders() throws ProtocolException {
        // topLines is forced to -1 so action 3 sends "TOP n 0", and the finally block puts the
        // caller's setting back even if the retrieval throws.
        int tl = this.topLines;
        this.topLines = -1;
        try {
            this.runAction(3);
        }
        finally {
            this.topLines = tl;
        }
    }

    public void listMessages() throws ProtocolException {
        this.runAction(7);
    }

    public void listUids() throws ProtocolException {
        this.runAction(8);
    }

    public String normalizeDate(String value) throws ProtocolException {
        return DateTime.normalizeDate(value);
    }

    public void setMessageStream(OutputStream stream) throws ProtocolException {
        this.setOutputStream2(stream);
        if (this.outputStream2 != null) {
            this.fileName = "";
        }
    }

    /**
     * A null command sends no outgoing status event; readGreeting passes null to collect the
     * server greeting as the response.
     */
    private void sendPopCommand(String command) throws ProtocolException {
        if (command != null) {
            Object object = this.syncObject;
            synchronized (object) {
                this.onStatus(0, command);
            }
        }
        this.sendCommand(command, "\r\n");
        Object object = this.syncObject;
        synchronized (object) {
            this.onStatus(1, this.response);
        }
        // Both "+OK" and a SASL "+ " continuation pass, while "-ERR" raises error 171 with the
        // server's text.
        if (!this.response.startsWith("+")) {
            throw new ProtocolException(171, "POP protocol error. " + this.response + ".");
        }
    }

    /**
     * Copies the common fields out of the stored headers; when a name repeats, the later header
     * wins, for example a second Date line replaces the first.
     */
    private void extractHeaderFields() {
        for (int i = 0; i < this.headers.size(); ++i) {
            HeaderField hf = (HeaderField)this.headers.get(i);
            if (hf.matchesName("subject")) {
                this.subject = hf.getValue();
                continue;
            }
            if (hf.matchesName("from")) {
                this.from = hf.getValue();
                continue;
            }
            if (hf.matchesName("date")) {
                this.date = hf.getValue();
                continue;
            }
            if (hf.matchesName("cc")) {
                this.cc = hf.getValue();
                continue;
            }
            if (hf.matchesName("reply-to")) {
                this.replyTo = hf.getValue();
                continue;
            }
            if (!hf.matchesName("to")) continue;
            this.to = hf.getValue();
        }
    }

    /**
     * Clears the fields of the previous message and starts a fresh byte buffer; action 3 calls it
     * under syncObject before sending RETR or TOP.
     */
    private void resetMessage() {
        this.to = "";
        this.replyTo = "";
        this.cc = "";
        this.date = "";
        this.from = "";
        this.subject = "";
        this.currentHeaderName = "";
        this.headers.clear();
        this.messageBuffer = new ByteBuilder();
    }

    private void waitForData() throws ProtocolException {
        // Reading is enabled only while waiting, so incoming lines reach fireDataInEvent until the
        // handler sets responseMode to 0.
        Object object = this.syncObject;
        synchronized (object) {
            this.setReadEnabled(true);
            while (this.responseMode != 0) {
                this.waitRemaining();
            }
        }
        this.setReadEnabled(false);
    }

    /**
     * Parses "+OK count size": the count runs from index 4 to the first space found at or after
     * index 5. For "+OK 12 3400" that space is at 6, giving count 12 and size 3400.
     */
    private void readStat() throws ProtocolException {
        this.sendPopCommand("STAT");
        int offset = this.response.indexOf(32, 5);
        this.messageCount = Integer.parseInt(this.response.substring(4, offset));
        this.totalSize = Long.parseLong(this.response.substring(offset + 1));
    }

    @Override
    void resetWaiter() {
        // The converter restarts from the configured charset, so a Content-Type charset picked up
        // from an earlier message does not carry into the next action.
        super.resetWaiter();
        this.charsetConverter.reset();
        this.charsetConverter.setCharset(this.charset);
    }

    /** Logs in (action 1) or logs out and disconnects. */
    public void setConnected(boolean connected) throws ProtocolException {
        if (connected) {
            this.login();
        } else {
            this.disconnect();
        }
    }

    public boolean isIdle() {
        return this.currentAction == 0;
    }

    public void runAction(int actionId) throws ProtocolException {
        this.executeAction(actionId);
    }

    /**
     * Action 0 only interrupts a wait and skips the busy check. The other actions claim
     * currentAction under syncObject, and the finally block always resets it, so the client is
     * idle again even when an error propagates.
     */
    private void executeAction(int actionId) throws ProtocolException {
        if (actionId == 0) {
            this.interruptWait();
            return;
        }
        Object object = this.syncObject;
        synchronized (object) {
            if (this.currentAction != 0) {
                throw new ProtocolException(174, "Busy performing current action.");
            }
            this.resetWaiter();
            this.currentAction = actionId;
        }
        try {
            // Action numbers: 1 login, 2 quit, 3 retrieve, 4 delete, 5 RSET, 6 custom command, 7
            // LIST, 8 UIDL, 9 STAT, 10 "LIST n", 11 "UIDL n".
            switch (actionId) {
                case 1: {
                    // Login connects first only when no connection is open, so repeating a login
                    // on an open connection only authenticates again.
                    if (!this.isConnected()) {
                        this.connectToServer();
                    }
                    // The value of lineLength picks the authentication exchange; any value outside
                    // 0 to 7 sends no credentials and goes straight to STAT.
                    switch (this.lineLength) {
                        case 0: {
                            this.sendPopCommand("USER " + this.userName);
                            this.sendPopCommand("PASS " + this.password);
                            break;
                        }
                        case 1: {
                            this.sendPopCommand("AUTH CRAM-MD5");
                            // The CRAM-MD5 challenge is the base64 text after the first space of
                            // the "+ " reply; it is decoded, answered with user name and password,
                            // and the answer is sent base64 encoded.
                            this.sendPopCommand(StringUtil.encodeBase64(this.cramMd5Response(StringUtil.decodeBase64(this.response.substring(this.response.indexOf(" ") + 1)), this.userName, this.password)));
                            break;
                        }
                        case 2: {
                            this.sendPopCommand("AUTH NTLM");
                            String msg = this.buildNtlmAuthHeader("NTLM", this.userName, this.password, this.getRemoteHost(), "");
                            this.sendPopCommand(msg);
                            // The second NTLM message is built from the server's challenge, the
                            // text after the first space of the previous reply.
                            msg = this.buildNtlmAuthHeader("NTLM", this.userName, this.password, this.getRemoteHost(), this.response.substring(this.response.indexOf(" ") + 1));
                            this.sendPopCommand(msg);
                            break;
                        }
                        case 3: {
                            // APOP needs the greeting timestamp captured in readGreeting;
                            // computeApopDigest throws when the greeting had none.
                            this.sendPopCommand("APOP " + this.userName + " " + this.computeApopDigest());
                            break;
                        }
                        case 4: {
                            PlainAuth plainAuth = new PlainAuth();
                            plainAuth.setIndex(1);
                            this.sendPopCommand("AUTH PLAIN " + plainAuth.buildResponse(this.userName, this.password, this.authIdentity));
                            break;
                        }
                        case 5: {
                            DigestAuth digestAuth = new DigestAuth();
                            digestAuth.setStep(1);
                            digestAuth.setDigestUri("pop/" + this.getHost());
                            this.sendPopCommand("AUTH DIGEST-MD5");
                            String challenge = this.response.substring(this.response.indexOf(" ") + 1);
                            digestAuth.processChallenge(challenge);
                            // Line breaks are removed so the whole DIGEST-MD5 response goes out as
                            // one command line.
                            challenge = digestAuth.computeResponse(this.userName, this.password, this.authIdentity).replaceAll("\r\n", "");
                            this.sendPopCommand(challenge);
                            break;
                        }
                        case 6: {
                            String spn = this.getKerberosSpn();
                            // Without a configured service principal name, one is built from the
                            // remote host, for example "POP3/mail.example.org".
                            if (spn == null || spn.length() == 0) {
                                spn = "POP3/" + this.getRemoteHost();
                            }
                            this.sendPopCommand("AUTH GSSAPI");
                            String msg = this.buildNtlmAuthHeader("Kerberos", this.userName, this.password, spn, "");
                            this.sendPopCommand(msg);
                            this.sendPopCommand(this.buildDigestSignature(this.response.substring(this.response.indexOf(" ") + 1), this.userName));
                            break;
                        }
                        case 7: {
                            XOAuth2Auth saslXoauth2 = new XOAuth2Auth();
                            saslXoauth2.setIndex(1);
                            String tag = saslXoauth2.buildResponse(this.userName, this.password, this.authIdentity);
                            // long initial responses are sent on a separate line after the "+ " continuation
                            if (12 + tag.length() + 2 > 255) {
                                this.sendPopCommand("AUTH XOAUTH2");
                                if (this.response.startsWith("+ ")) {
                                    this.sendPopCommand(tag);
                                }
                            } else {
                                this.sendPopCommand("AUTH XOAUTH2 " + tag);
                            }
                            // A "+ " reply after the credentials carries a base64 error from the
                            // server; the client answers with an empty line to end the exchange
                            // and then raises error 171 with the decoded text.
                            if (this.response.startsWith("+ ")) {
                                String saslError = StringUtil.bytesToString(StringUtil.decodeBase64(this.response.substring(2).trim()));
                                this.sendPopCommand("\r\n");
                                throw new ProtocolException(171, "POP protocol error.  Invalid SASL XOAUTH2 credentials. " + saslError + ".");
                            }
                            break;
                        }
                    }
                    // Every successful login ends with STAT so getMessageCount and the total size
                    // reflect the mailbox.
                    this.readStat();
                    break;
                }
                case 2: {
                    if (this.isConnected()) {
                        try {
                            synchronized (this.syncObject) {
                                this.onStatus(2, "Forcing disconnection from POP server.");
                            }
                            // QUIT is sent inside try so the finally block drops the connection
                            // even when the server rejects QUIT or the reply fails.
                            this.sendPopCommand("QUIT");
                        }
                        finally {
                            this.doConnect(false);
                        }
                    }
                    break;
                }
                case 3: {
                    // Recipients are cleared before each retrieval, so the vector holds only the
                    // TO and CC addresses of this message.
                    this.recipients.clear();
                    String command;
                    synchronized (this.syncObject) {
                        this.resetMessage();
                        int tl = this.topLines;
                        if (tl == -1) {
                            command = "TOP " + this.messageNumber + " 0";
                        } else if (tl == 0) {
                            command = "RETR " + this.messageNumber;
                        } else {
                            command = "TOP " + this.messageNumber + " " + this.topLines;
                        }
                    }
                    this.sendPopCommand(command);
                    this.responseMode = 1;
                    this.transferredBytes = 0L;
                    // With headers included, the file is opened before the header lines arrive so
                    // they are written too; otherwise beginBody opens it when the body starts.
                    if (this.includeHeaders) {
                        if (this.fileName.length() != 0) {
                            try {
                                this.openFileAt(0L);
                            }
                            catch (ProtocolException e) {
                                this.setError(e);
                                this.setErrorFrom(e);
                            }
                        }
                        this.onProgress(1);
                    }
                    this.waitForData();
                    // Runs after waitForData returns, when all header lines have been stored.
                    this.extractHeaderFields();
                    break;
                }
                case 4: {
                    this.sendPopCommand("DELE " + this.messageNumber);
                    // STAT after DELE refreshes the message count and total size.
                    this.readStat();
                    break;
                }
                case 5: {
                    this.sendPopCommand("RSET");
                    break;
                }
                case 6: {
                    // An empty custom command sends nothing.
                    if (this.customCommand.length() <= 0) break;
                    this.sendPopCommand(this.customCommand);
                    break;
                }
                case 7: {
                    this.sendPopCommand("LIST");
                    // Each LIST reply line is handled by fireDataInEvent mode 3 until a line fails
                    // to parse.
                    this.responseMode = 3;
                    this.waitForData();
                    break;
                }
                case 8: {
                    this.sendPopCommand("UIDL");
                    this.responseMode = 4;
                    this.waitForData();
                    break;
                }
                case 9: {
                    this.readStat();
                    break;
                }
                case 10: {
                    this.sendPopCommand("LIST " + this.messageNumber);
                    break;
                }
                case 11: {
                    this.sendPopCommand("UIDL " + this.messageNumber);
                    break;
                }
            }
        }
        finally {
            // releases the busy state and reports any pending error
            synchronized (this.syncObject) {
                try {
                    if (this.error != null) {
                        // For error code 201 the connection is handed to openConnection(false,
                        // true), ignoring its failure, before the pending error is thrown.
                        if (this.error.getErrorCode() == 201) {
                            try {
                                this.openConnection(false, true);
                            }
                            catch (ProtocolException ignored) {
                                // empty catch block
                            }
                        }
                        this.throwPendingError();
                    }
                }
                finally {
                    this.currentAction = 0;
                    this.popThread();
                }
            }
        }
    }

    @Override
    void updateSslAuthMode() {
        this.sslAuthMode = 3;
    }

    private void connectToServer() throws ProtocolException {
        // Set when the greeting was already read before STLS, so it is not read a second time
        // after TLS starts.
        boolean tls = false;
        this.messageCount = 0;
        this.totalSize = 0L;
        this.timestamp = null;
        this.onStatus(2, "Connecting to mail server.");
        this.finishSend();
        // Resetting to message 1 also clears the cached headers, size and UID left from an earlier
        // connection.
        this.setMessageNumber(1);
        switch (this.getSslMode()) {
            case 0: {
                // automatic: STLS on the plain POP3 port, implicit TLS on any other port
                if (this.getRemotePort() != 110) {
                    this.startSslDefault();
                    break;
                }
                this.readGreeting();
                this.sendPopCommand("STLS");
                this.startSslDefault();
                tls = true;
                break;
            }
            case 1: {
                this.startSslDefault();
                break;
            }
            // Explicit TLS: the plain greeting is read, STLS must succeed, and only then does the
            // TLS handshake start.
            case 2: {
                this.readGreeting();
                this.sendPopCommand("STLS");
                this.startSslDefault();
                tls = true;
            }
        }
        // Covers implicit TLS, where the greeting arrives over the secure channel, and SSL modes
        // that use no TLS.
        if (!tls) {
            this.readGreeting();
        }
    }

    private void readGreeting() throws ProtocolException {
        this.sendPopCommand((String)null);
        // Keeps everything from the first "<" to the end of the reply; "+OK ready <1.2@host>"
        // gives "<1.2@host>".
        int offset = this.response.indexOf("<");
        if (offset > -1) {
            this.timestamp = this.response.substring(offset);
        }
    }

    private String computeApopDigest() throws ProtocolException {
        if (this.timestamp == null) {
            throw new ProtocolException(10000, "APOP timestamp not found.");
        }
        // The digest input is the timestamp immediately followed by the password, passed through
        // two StringUtil.encode steps.
        return StringUtil.bytesToString(StringUtil.encode(8, StringUtil.encode(6, StringUtil.toBytes(this.timestamp + this.password))));
    }

    public void setAutoDecodeHeaders(boolean autoDecode) {
        this.autoDecodeHeaders = autoDecode;
    }

    public boolean isAutoDecodeHeaders() {
        return this.autoDecodeHeaders;
    }

    /**
     * Returns the live vector itself, which the next retrieval clears and refills.
     */
    public Vector getRecipients() {
        return this.recipients;
    }

    public String getHost() {
        return this.getRemoteHost();
    }

    public void setHost(String host) throws ProtocolException {
        this.setRemoteHost(host);
    }

    public int getPort() {
        return this.getRemotePort();
    }

    public void setPort(int port) throws ProtocolException {
        this.setRemotePort(port);
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        // Null is stored as "", so commands never contain the text "null".
        this.userName = userName == null ? "" : userName;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    public String getUniqueId() {
        // Without a connection no UIDL is sent and "" is returned.
        if (!this.isConnected()) {
            return "";
        }
        if (this.uniqueId == null) {
            try {
                this.executeAction(11);
                // Takes the text after the first space at or after index 4; for "+OK 2 abc" that
                // space is at 5, giving "abc".
                this.uniqueId = this.response.substring(this.response.indexOf(32, 4) + 1);
            }
            catch (Exception e) {
                // Any failure, including a malformed reply, is reported through setErrorFrom and
                // returns "" while the cache stays null, so the next call tries again.
                this.setErrorFrom(new ProtocolException(e));
                return "";
            }
        }
        return this.uniqueId;
    }

    public int getMessageCount() {
        // Value from the last STAT, which runs after login, after DELE and in getTotalSize.
        return this.messageCount;
    }

    public long getTotalSize() {
        try {
            // Issues STAT on each call; when it fails, the last known total is returned.
            this.executeAction(9);
        }
        catch (Exception e) {
            this.setErrorFrom(new ProtocolException(e));
        }
        return this.totalSize;
    }

    public int getMessageNumber() {
        return this.messageNumber;
    }

    public void setMessageNumber(int messageNumber) {
        Object object = this.syncObject;
        synchronized (object) {
            // Numbers below 1 become 1, so 0 selects message 1; the cached per-message data is
            // dropped so the next query goes to the server.
            this.messageNumber = messageNumber < 1 ? 1 : messageNumber;
            this.headers.clear();
            this.messageBuffer = null;
            this.messageSize = 0;
            this.uniqueId = null;
        }
    }

    public int getMessageSize() {
        if (!this.isConnected()) {
            return 0;
        }
        if (this.messageSize == 0) {
            try {
                this.executeAction(10);
                // The reply "+OK n size" is parsed like UIDL; for "+OK 3 1200" the size is 1200.
                this.messageSize = Integer.parseInt(this.response.substring(this.response.indexOf(32, 4) + 1));
            }
            catch (Exception e) {
                this.setErrorFrom(new ProtocolException(e));
            }
        }
        return this.messageSize;
    }

    public int getTopLines() {
        return this.topLines;
    }

    public void setTopLines(int topLines) {
        // Zero and negative values both become 0, which means the whole message is retrieved with
        // RETR.
        this.topLines = topLines <= 0 ? 0 : topLines;
    }

    public boolean isIncludeHeaders() {
        return this.includeHeaders;
    }

    public void setIncludeHeaders(boolean includeHeaders) {
        this.includeHeaders = includeHeaders;
    }

    public void sendCustomCommand(String command) throws ProtocolException {
        this.customCommand = command == null ? "" : command;
        this.executeAction(6);
    }

    /**
     * Returns the live vector; the lock covers only reading the field, not later use of the
     * vector.
     */
    public Vector getHeaders() {
        Object object = this.syncObject;
        synchronized (object) {
            return this.headers;
        }
    }

    public String getMessageText() {
        Object object = this.syncObject;
        synchronized (object) {
            if (this.messageBuffer == null) {
                return "";
            }
            try {
                // Decodes with the encoding set from Content-Type; when decoding fails the raw
                // buffer's toString is returned.
                return this.messageBuffer.decode();
            }
            catch (ProtocolException e) {
                return this.messageBuffer.toString();
            }
        }
    }

    /**
     * Rebuilds header text as "Name: value" lines; HeaderField("Subject", "Hi") gives "Subject:
     * Hi\r\n", and an entry without a name gives " value\r\n".
     */
    public String getRawHeaders() {
        String allHeaders = "";
        for (int i = 0; i < this.headers.size(); ++i) {
            if (((HeaderField)this.headers.elementAt(i)).getName().length() > 0) {
                allHeaders = allHeaders + ((HeaderField)this.headers.elementAt(i)).getName() + ":";
            }
            allHeaders = allHeaders + " " + ((HeaderField)this.headers.elementAt(i)).getValue() + "\r\n";
        }
        return allHeaders;
    }

    public byte[] getMessageBytes() {
        ByteBuilder buffer = this.messageBuffer;
        // Returns EMPTY_BYTES when no retrieval has run since the message number last changed.
        return buffer == null ? EMPTY_BYTES : buffer.toArray();
    }

    public String getSubject() {
        return this.subject;
    }

    public String getFrom() {
        return this.from;
    }

    public String getDate() {
        return this.date;
    }

    public String getCc() {
        return this.cc;
    }

    public String getReplyTo() {
        return this.replyTo;
    }

    public String getTo() {
        return this.to;
    }

    @Override
    public void fireConnectionStatusEvent(String hostname, int port, String banner, String localName) {
        PopEventListener listener = this.listener;
        if (listener != null) {
            listener.fireConnectionStatus(hostname, port, banner);
        }
    }

    @Override
    public void fireConnectedEvent(int statusCode, String description) {
        if (statusCode == 0) {
            this.onStatus(2, "Connected.");
        } else {
            // A non-zero connect status becomes error 172 instead of a status event.
            this.setErrorFrom(new ProtocolException(172, "Error communicating with server."));
        }
    }

    @Override
    public void fireDisconnectedEvent(int statusCode, String description) {
        if (statusCode == 0) {
            this.onStatus(2, "Disconnected.");
        } else {
            this.setErrorFrom(new ProtocolException(172, "Error communicating with server."));
        }
    }

    /**
     * Moves from header parsing to body reading, opening the file here when headers are not
     * written to it. pendingLineEnd starts true because the body begins at a line start, so a
     * first-line "." is still seen.
     */
    private void beginBody() {
        if (!this.includeHeaders && this.fileName.length() != 0) {
            try {
                this.openFileAt(0L);
            }
            catch (ProtocolException e) {
                this.setError(e);
                this.setErrorFrom(e);
            }
        }
        this.pendingLineEnd = true;
        this.responseMode = 2;
        this.onProgress(1);
        this.lastHeaderIndex = -1;
        this.previousLine = "";
    }

    @Override
    public void fireDataInEvent(byte[] line, boolean eol) {
        // A lone "." while still reading headers means the message ended without a blank line (as
        // with "TOP n 0"); beginBody switches to mode 2 so the switch below treats the same line
        // as the terminator.
        if (this.responseMode == 1 && eol && line.length == 1 && line[0] == 46) {
            this.beginBody();
        }
        switch (this.responseMode) {
            case 0: {
                super.fireDataInEvent(line, eol);
                break;
            }
            case 1: {
                if (this.includeHeaders) {
                    try {
                        this.writeDataWithSuffix(line, eol ? NetworkClient.CRLF_BYTES : NetworkClient.EMPTY_BYTES);
                    }
                    catch (ProtocolException e) {
                        this.setError(e);
                        this.setErrorFrom(e);
                    }
                    ByteBuilder buffer = this.messageBuffer;
                    if (buffer != null && this.populateMessageText) {
                        buffer.appendBytes(line).append(eol ? NetworkClient.CRLF_BYTES : NetworkClient.EMPTY_BYTES);
                    }
                }
                // A chunk without a line end is only written out; header parsing waits for
                // complete lines.
                if (!eol) break;
                if (line.length == 0) {
                    // The expected total is reduced by each header line, so progress percentages
                    // cover only the body; with a total of 1000, "Subject: Hi" (11 bytes plus 2)
                    // leaves 987, and the checks keep it from going negative.
                    if (this.streams[1].total >= (long)this.getEol().length) {
                        this.streams[1].total -= (long)this.getEol().length;
                    }
                    this.beginBody();
                    break;
                }
                if (this.streams[1].total >= (long)(line.length + this.getEol().length)) {
                    this.streams[1].total -= (long)(line.length + this.getEol().length);
                }
                String headerLine = StringUtil.bytesToString(line);
                String name = MimeHeaders.nameOf(headerLine);
                String value = MimeHeaders.extractValue(headerLine);
                // With auto-decoding on, the value passes through decodeHeader before it is stored
                // and reported; the undecoded value still goes to handleHeader for encoded-word
                // joining.
                String displayValue = this.autoDecodeHeaders ? this.charsetConverter.decodeHeader(value) : value;
                this.handleHeader(name, displayValue, value);
                if (name.length() > 0) {
                    if (name.equalsIgnoreCase("TO")) {
                        AddressParser.parseAddresses(this.recipients, displayValue, 0);
                    } else if (name.equalsIgnoreCase("CC")) {
                        AddressParser.parseAddresses(this.recipients, displayValue, 1);
                    }
                } else if (displayValue.length() > 0) {
                    // A folded TO or CC line re-parses the whole value of the last stored header,
                    // which handleHeader has already extended.
                    int headerIndex = this.lastHeaderIndex;
                    if (headerIndex > -1) {
                        try {
                            HeaderField prev = (HeaderField)this.headers.elementAt(headerIndex);
                            if ("TO".equalsIgnoreCase(prev.getName())) {
                                AddressParser.parseAddresses(this.recipients, prev.getValue(), 0);
                            } else if ("CC".equalsIgnoreCase(prev.getName())) {
                                AddressParser.parseAddresses(this.recipients, prev.getValue(), 1);
                            }
                        }
                        catch (ProtocolException e) {
                            this.setError(e);
                            this.setErrorFrom(e);
                        }
                    }
                }
                if (name.length() > 0) {
                    // The name persists across continuation lines, so a folded Content-Type line
                    // also updates the charset.
                    this.currentHeaderName = name;
                }
                if (!this.currentHeaderName.equalsIgnoreCase("Content-Type")) break;
                this.charsetConverter.setCharsetFromType(displayValue);
                ByteBuilder buffer = this.messageBuffer;
                if (buffer == null) break;
                // The message buffer takes the charset of Content-Type so getMessageText can
                // decode the body.
                buffer.setEncoding(this.charsetConverter.getCharset());
                break;
            }
            case 2: {
                int len = line.length;
                if (this.pendingLineEnd && len > 0 && line[0] == 46) {
                    // a lone "." ends the message; otherwise the leading dot is byte-stuffing
                    len--;
                    // With AllowTerminationOctetInBody on, a lone "." ends the message only when
                    // the transport has no more buffered data; otherwise it is kept as a body
                    // line.
                    if (len == 0 && (!this.allowTerminationOctetInBody || !this.transport.hasBufferedData())) {
                        this.closeStreams();
                        this.onLength(1);
                        this.responseMode = 0;
                        // Waking the waiters lets waitForData see responseMode 0 and return.
                        NetworkUtils.notifyAllWaiters(this.syncObject);
                        return;
                    }
                    if (!this.allowTerminationOctetInBody || len > 0) {
                        byte[] newBytes = new byte[len];
                        System.arraycopy(line, 1, newBytes, 0, len);
                        line = newBytes;
                    }
                }
                this.pendingLineEnd = eol;
                // A dot-stuffed line "..x" counts as 2 bytes plus 2 for its line end, so the count
                // grows by 4.
                this.transferredBytes += (long)len;
                if (eol) {
                    ++this.transferredBytes;
                    ++this.transferredBytes;
                }
                try {
                    this.writeDataWithSuffix(line, eol ? NetworkClient.CRLF_BYTES : NetworkClient.EMPTY_BYTES);
                } catch (ProtocolException ex) {
                    this.setError(ex);
                    this.setErrorFrom(ex);
                }

                ByteBuilder buffer = this.messageBuffer;
                if (buffer != null && this.populateMessageText) {
                    buffer.appendBytes(line).append(eol ? NetworkClient.CRLF_BYTES : NetworkClient.EMPTY_BYTES);
                }

                byte[] display = line;
                String contentCharset = this.charsetConverter.getCharset();
                if (contentCharset.length() > 0) {
                    // With a content charset set, each body line goes through the charset decode
                    // before it is reported.
                    display = StringUtil.toBytes(this.charsetConverter.decode(line));
                }

                this.fireDataTransfer(1, this.transferredBytes, display, eol);
                break;
            }
            case 3: {
                // A LIST line such as "1 1200" reports message 1 with size 1200; a line without a
                // space, such as the closing ".", fails parsing and sets responseMode to 0, ending
                // the wait.
                String text = this.charsetConverter.decode(line);
                int split = text.indexOf(32);

                try {
                    this.notifyMessageList(Integer.parseInt(text.substring(0, split)), Integer.parseInt(text.substring(split + 1)));
                } catch (Exception ex) {
                    this.responseMode = 0;
                }
                break;
            }
            case 4: {
                // A UIDL line such as "1 abc" reports message 1 with "abc"; a line that does not
                // parse ends the listing the same way.
                String text = this.charsetConverter.decode(line);
                int split = text.indexOf(32);

                try {
                    this.notifyMessageListText(Integer.parseInt(text.substring(0, split)), text.substring(split + 1));
                } catch (Exception ex) {
                    this.responseMode = 0;
                }
                break;
            }
        }
    }

    @Override
    public void onProgress(int direction) {
        PopEventListener listener = this.listener;
        if (listener != null) {
            listener.fireStartTransfer(direction);
        }
    }

    public void fireDataTransfer(int direction, long count, byte[] line, boolean eol) {
        PopEventListener listener = this.listener;
        if (listener != null) {
            // The percentage is computed from the expected total of this direction's stream, which
            // retrieve sets and the header lines reduce.
            listener.fireTransfer(direction, count, this.streams[direction].computePercent(count), line, eol);
        }
    }

    @Override
    public void onChunk(int direction, long count, byte[] line) {
        PopEventListener listener = this.listener;
        if (listener != null) {
            listener.fireTransfer(direction, count, this.streams[direction].computePercent(count), line, false);
        }
    }

    @Override
    public void onLength(int direction) {
        PopEventListener listener = this.listener;
        if (listener != null) {
            listener.fireEndTransfer(direction);
        }
    }

    @Override
    public void onError(int errorCode, String description) {
        PopEventListener listener = this.listener;
        if (listener != null) {
            listener.fireError(errorCode, description);
        }
    }

    public void notifyMessageList(int messageNumber, int size) {
        PopEventListener listener = this.listener;
        if (listener != null) {
            listener.fireMessageList(messageNumber, "", size);
        }
    }

    public void notifyMessageListText(int messageNumber, String message) {
        PopEventListener listener = this.listener;
        if (listener != null) {
            listener.fireMessageList(messageNumber, message, 0);
        }
    }

    @Override
    public void onStatus(int direction, String text) {
        PopEventListener listener = this.listener;
        if (listener != null) {
            listener.firePITrail(direction, text);
        }
    }

    public void handleHeader(String name, String value, String rawLine) {
        // A named header is stored only while the count is below maxHeaders; once the count
        // exceeds the limit, unnamed lines also take this branch and are dropped. For example,
        // with a limit of 2, a third named header is not stored.
        if (name.length() != 0 || this.maxHeaders != -1 && this.headers.size() > this.maxHeaders) {
            if (this.maxHeaders == -1 || this.headers.size() < this.maxHeaders) {
                this.headers.addElement(new HeaderField(name, value));
                this.lastHeaderIndex = this.headers.size() - 1;
            }
        } else {
            rawLine = rawLine.trim();
            // a continuation line extends the last stored header, if there is one
            if (!this.headers.isEmpty()) {
                HeaderField hf = (HeaderField)this.headers.lastElement();
                // When the previous line ended one encoded word and this line starts another, the
                // value is joined directly rather than through appendValue.
                if (this.autoDecodeHeaders && this.previousLine.endsWith("?=") && rawLine.startsWith("=?")) {
                    hf.setValue(hf.getValue() + value);
                } else {
                    hf.appendValue(value);
                }
            }
        }

        // The listener receives every header line, named or continuation, with an empty name for
        // continuations and the decoded value when auto-decoding is on.
        this.previousLine = rawLine;
        PopEventListener listener = this.listener;
        if (listener != null) {
            listener.fireHeader(name, value);
        }
    }
}
