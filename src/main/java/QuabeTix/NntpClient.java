/*
 * Runs an NNTP news client on top of NetworkClient: each public operation maps to a numbered
 * action that executeAction runs one at a time, connecting and logging in first when needed. Each
 * action sends a command through sendCommand, which checks the reply class. Multi-line replies are
 * then pumped by receiveData, while fireDataInEvent, called for each received piece of data,
 * parses them according to mode2. Article headers fill fields such as from and subject plus the
 * headers vector, bodies go to the output and to articleData, and LIST/NEWGROUPS, XOVER and XPAT
 * lines become group, overview and search results. Results are also forwarded to the
 * TransferEventListener2 when one is set, and posting builds a header block from the same fields
 * and sends the text after POST.
 */
package QuabeTix;

import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class NntpClient extends NetworkClient
{

    /**
     * Running byte count for the current body transfer, including two bytes per line ending;
     * receiveData zeroes it and notifyTransfer reports it.
     */
    private int transferred = 0;

    /**
     * Number of the action executeAction is running, 0 when idle; starting another while it is
     * nonzero fails with code 187.
     */
    private int action = 0;
    /**
     * Parser state for incoming data, set by receiveData and set back to 0 by fireDataInEvent when
     * the reply ends: 1 header lines, 2 first body piece, 3 body lines, 4 group list, 5 overview,
     * 6 XPAT results; 0 hands data to the base class.
     */
    private int mode2 = 0;
    /**
     * Caps how many body lines are copied into articleData; 0 means no cap.
     */
    private long maxLines = 0L;
    private int maxHeaderLength = 80;

    private long firstArticle = 0L;
    private long lastArticle = 0L;
    private long articleCount = 0L;
    private long lineCount = 0L;
    private String from = "";
    private String replyTo = "";
    private String subject = "";
    private String newsgroups = "";
    private String references = "";
    private String organization = "";

    private String extraHeaders = "";
    private String rawCommand = "";
    private StringBuffer headerBuffer2 = null;
    private ByteBuilder articleData = null;
    private String username = "";
    private String password = "";

    private String currentGroup = "";
    private String articleId = "";
    /**
     * Last nonempty header name seen, so continuation lines are credited to the header they
     * extend.
     */
    private String headerName = "";
    /**
     * Appended as is after NEWGROUPS by listNewGroups.
     */
    private String newsDate = "000101 000000";
    /**
     * Appended as is after XOVER by groupOverview; callers put the article range here.
     */
    private String overviewRange = "-";
    private String xpatHeader = "";
    private String xpatPattern = "";
    private String xpatRange = "";
    /**
     * Collects the pieces of one list line (modes 4 to 6) until the line is complete.
     */
    private ByteBuilder lineBuffer = new ByteBuilder();
    /**
     * True when the next body piece starts a new line, which is the only place dot handling
     * applies.
     */
    private boolean inBody = false;
    private String dateHeader = "";
    private String messageIdHeader = "";

    private TransferEventListener2 listener = null;

    /**
     * receiveData clears these vectors in place, so a reference returned by a getter sees its
     * contents replaced by the next listing of the same kind.
     */
    private Vector headers = new Vector();
    private Vector overviews = new Vector();
    private Vector groups = new Vector();
    /**
     * -1 stores without limit and 0 stores nothing; listener events fire either way.
     */
    private int headerLimit = -1;
    private int overviewLimit = -1;
    private int groupLimit = -1;
    private long articleBufferLimit = -1L; // -1: no limit, as for the limits above

    /**
     * The first argument also becomes the event listener when it implements
     * TransferEventListener2. A ProtocolException from the line length or port setter is ignored.
     */
    public NntpClient(Object obj, Object obj1)
    {
        super(obj, obj1);
        if (obj instanceof TransferEventListener2)
        {
            listener = (TransferEventListener2)obj;
        }
        try
        {
            setMaxLineLength(5000);
            setRemotePort(119); // port no
        }
        catch (ProtocolException e)
        {
        }
        initialize();
    }

    @Override
    public void reset()
    {
        initialize();
    }

    /**
     * Restores every field to its default, including group statistics, credentials, settings and
     * result vectors, unlike clearState, which only clears per-article and posting fields; the
     * constructor and reset both use it.
     */
    private void initialize()
    {
        transferred = 0;
        action = 0;
        mode2 = 0;
        maxLines = 0L;
        maxHeaderLength = 80;
        firstArticle = 0L;
        lastArticle = 0L;
        articleCount = 0L;
        lineCount = 0L;
        from = "";
        replyTo = "";
        subject = "";
        newsgroups = "";
        references = "";
        organization = "";
        extraHeaders = "";
        rawCommand = "";
        headerBuffer2 = null;
        articleData = null;
        username = "";
        password = "";
        currentGroup = "";
        articleId = "";
        headerName = "";
        newsDate = "000101 000000";
        overviewRange = "-";
        xpatHeader = "";
        xpatPattern = "";
        xpatRange = "";
        lineBuffer = new ByteBuilder();
        inBody = false;
        dateHeader = "";
        messageIdHeader = "";
        headers = new Vector();
        overviews = new Vector();
        groups = new Vector();
        headerLimit = -1;
        overviewLimit = -1;
        groupLimit = -1;
        mode = 119;
        setEol(CRLF_BYTES);
        clearState();
    }

    @Override
    public void setEventTargets(Object obj)
    {
        if (obj instanceof TransferEventListener2)
        {
            listener = (TransferEventListener2)obj;
        }
        super.setEventTargets(obj);
    }

    /**
     * A name-only entry reads the setting back as a decimal string; an entry with a value stores
     * it and returns an empty string. Unknown names go to the base class. For example,
     * HeaderLimit=10 keeps the first ten header fields of the next fetch.
     */
    @Override
    protected String processConfigProperty(ConfigEntry g)
            throws ProtocolException
    {
        if (g.matchesName("MaxHeaderLength"))
        {
            if (g.isNameOnly())
            {
                return (new StringBuilder()).append("").append(getMaxHeaderLength()).toString();
            }
            setMaxHeaderLength(g.getInteger());
        }
        else if (g.matchesName("ArticleInfoLimit"))
        {
            if (g.isNameOnly())
            {
                return (new StringBuilder()).append("").append(overviewLimit).toString();
            }
            overviewLimit = g.getInteger();
        }
        else if (g.matchesName("GroupInfoLimit"))
        {
            if (g.isNameOnly())
            {
                return (new StringBuilder()).append("").append(groupLimit).toString();
            }
            groupLimit = g.getInteger();
        }
        else if (g.matchesName("HeaderLimit"))
        {
            if (g.isNameOnly())
            {
                return (new StringBuilder()).append("").append(headerLimit).toString();
            }
            headerLimit = g.getInteger();
        }
        else
        {
            return super.processConfigProperty(g);
        }
        return "";
    }

    /**
     * Each public operation runs one numbered action through doAction; see executeAction for the
     * command each number sends.
     */
    public void connect()
            throws ProtocolException
    {
        doAction(1);
    }

    @Override
    public void disconnect()
            throws ProtocolException
    {
        doAction(2);
    }

    public void fetchArticle()
            throws ProtocolException
    {
        doAction(6);
    }

    public void fetchArticleBody()
            throws ProtocolException
    {
        doAction(8);
    }

    public void fetchArticleHeaders()
            throws ProtocolException
    {
        doAction(7);
    }

    public void groupOverview()
            throws ProtocolException
    {
        doAction(5);
    }

    public void xpat()
            throws ProtocolException
    {
        doAction(11);
    }

    public void listGroups()
            throws ProtocolException
    {
        doAction(3);
    }

    public void listNewGroups()
            throws ProtocolException
    {
        doAction(4);
    }

    public String localizeDate(String s)
            throws ProtocolException
    {
        return DateTime.normalizeDate(s);
    }

    public void postArticle()
            throws ProtocolException
    {
        doAction(9);
    }

    public void resetHeaders()
            throws ProtocolException
    {
        doAction(10);
    }

    /**
     * Clearing fileName when a stream is given stops the header-end step in fireDataInEvent from
     * opening a file.
     */
    public void setArticleStream(OutputStream stream)
            throws ProtocolException
    {
        setOutputStream2(stream);
        if (outputStream2 != null)
        {
            fileName = "";
        }
    }

    /**
     * Sends one command line and reads replies until one is final. A reply with '-' as its fourth
     * character, or one starting with '1', makes it wait for the next reply. One starting with '2'
     * or '3' returns, leaving the reply in response. Any other, or an empty reply, throws code 181
     * with the reply text. A null command logs nothing; connectAndLogin uses that form before
     * authenticating.
     */
    private void sendCommand(String s)
            throws ProtocolException
    {
        if (s != null)
        {
            // keep the password out of the protocol trail
            onStatus(0, s.startsWith("AUTHINFO PASS ") ? "AUTHINFO PASS ****" : s);
        }
        sendCommand(s, "\r\n");
        boolean flag = false;
        do
        {
            onStatus(1, response);
            int i = response.length();
            if (i <= 3 || response.charAt(3) != '-')
            {
                if (i > 0)
                {
                    switch (response.charAt(0))
                    {
                        default:
                            flag = true;
                            break;

                        case 49: // '1'
                            break;

                        case 50: // '2'
                        case 51: // '3'
                            return;
                    }
                }
                else
                {
                    flag = true;
                }
            }
            if (flag)
            {
                // For example, a reply of "411 no such group" ends here as "NNTP protocol error.
                // 411 no such group."
                throw new ProtocolException(181, (new StringBuilder()).append("NNTP protocol error. ").append(response).append(".").toString());
            }
            awaitResponse();
        }
        while (true);
    }

    /**
     * Switches fireDataInEvent into parse mode i and blocks, pumping events with pause, until the
     * handler sets mode2 back to 0 at the end of the reply. Only modes 1, 4 and 5 clear a result
     * vector first. A dropped connection aborts the wait with code 32000. Read events are turned
     * on before the wait and off after a normal end.
     */
    private void receiveData(int i)
            throws ProtocolException
    {
        switch (i)
        {
            case 1: // '\001'
                headers.clear();
                break;

            case 4: // '\004'
                groups.clear();
                break;

            case 5: // '\005'
                overviews.clear();
                break;
        }
        mode2 = i;
        transferred = 0;
        lineBuffer.reset();
        setReadEnabled(true);
        // pump events until the data handler marks the response as complete
        while (mode2 != 0)
        {
            if (!isConnected())
            {
                throw new ProtocolException(32000, "Connection closed.");
            }
            pause();
        }
        setReadEnabled(false);
    }

    /**
     * Clears the fields that header parsing appends to and that postMessage sends, plus filePath
     * and the article buffers; connection settings, currentGroup, articleId and the result vectors
     * stay. Because header parsing appends to from, subject and the rest, they must be empty
     * before each fetch, which beginArticleFetch ensures.
     */
    private void clearState()
    {
        xpatHeader = "";
        dateHeader = "";
        messageIdHeader = "";
        headerName = "";
        xpatRange = "";
        xpatPattern = "";
        extraHeaders = "";
        rawCommand = "";
        references = "";
        subject = "";
        headerBuffer2 = null;
        articleData = null;
        organization = "";
        from = "";
        newsgroups = "";
        replyTo = "";
        filePath = "";
        lineCount = 0L;
    }

    /**
     * Does nothing when already connected. Otherwise it runs the reply check with no command, then
     * sends AUTHINFO USER and PASS only for nonempty credentials. Any failure triggers a
     * best-effort QUIT and disconnect; an error from that step is dropped so the original
     * exception is rethrown.
     */
    private void connectAndLogin()
            throws ProtocolException
    {
        if (isConnected())
        {
            return;
        }
        onStatus(2, "Connecting to news server.");
        finishSend();
        try
        {
            sendCommand(null);
            if (username.length() > 0)
            {
                sendCommand(
                (new StringBuilder()).append("AUTHINFO USER ").append(username).toString());
            }
            if (password.length() > 0)
            {
                sendCommand(
                (new StringBuilder()).append("AUTHINFO PASS ").append(password).toString());
            }
        }
        catch (ProtocolException e)
        {
            try
            {
                quit();
            }
            catch (ProtocolException e1)
            {
            }
            throw e;
        }
    }

    private void quit()
            throws ProtocolException
    {
        // Returning early when unconnected lets connectAndLogin's failure path call this without a
        // second error.
        if (!isConnected())
        {
            return;
        }
        try
        {
            onStatus(2, "Forcing disconnection from NNTP server.");
            sendCommand("QUIT");
        }
        finally
        {
            // doConnect(false) sits in finally, so the connection is closed even when QUIT fails
            // or gets an error reply.
            doConnect(false);
        }
    }

    /**
     * Requires From and Subject, and a target from Newsgroups or, failing that, currentGroup.
     * After POST gets a 2xx or 3xx reply, it writes the header block, a blank line, the article
     * text and the file at filePath, then ends with the lone dot line.
     */
    private void postMessage()
            throws ProtocolException
    {
        if (from.length() == 0)
        {
            throw new ProtocolException(184, "Please specify a sender (From).");
        }
        if (subject.length() == 0)
        {
            throw new ProtocolException(185, "Please specify a subject (Subject).");
        }
        if (newsgroups.length() == 0 && currentGroup.length() == 0)
        {
            throw new ProtocolException(186, "Please specify at least a newsgroup to post to (CurrentGroup or Newsgroups).");
        }
        // Newsgroups wins when set: newsgroups "a.b" with currentGroup "c.d" posts to a.b only.
        String s = newsgroups.length() <= 0 ? null : newsgroups;
        if (s == null)
        {
            s = currentGroup;
        }
        sendCommand("POST");
        StringBuffer buffer = new StringBuffer();
        // From, Subject, Reply-To and Organization pass the header name and value separately to
        // encodeWithCharset, while Newsgroups, References and Content-Type go through encode as
        // one string; each call gets maxHeaderLength.
        buffer.append(
        (new StringBuilder()).append(charsetConverter.encodeWithCharset("From: ", from, maxHeaderLength)).append("\r\n").toString());
        buffer.append(
        (new StringBuilder()).append(charsetConverter.encodeWithCharset("Subject: ", subject, maxHeaderLength)).append("\r\n").toString());
        buffer.append(
        (new StringBuilder()).append(charsetConverter.encode((new StringBuilder()).append("Newsgroups: ").append(s).toString(), maxHeaderLength)).append("\r\n").toString());
        // add a charset header unless the extra headers already carry a Content-Type line
        if (charsetConverter.getCharset().length() > 0)
        {
            int i = extraHeaders.toLowerCase().indexOf("content-type:");
            // Adds the charset header unless "content-type:" starts a line of extraHeaders.
            // Example: "X-A: b\r\nContent-Type: text/html\r\n" gives i = 8 with a CRLF at 6, so 6
            // + 2 = 8 and nothing is added. i = 0 also counts as a line start. A mid-line match
            // such as "X-Note: content-type: x" (i = 8, no CRLF before it) still adds it.
            if (i == -1 || i > 0 && extraHeaders.lastIndexOf("\r\n", i) + 2 != i)
            {
                buffer.append(
                (new StringBuilder()).append(charsetConverter.encode((new StringBuilder()).append("Content-Type: text/plain; charset=").append(charsetConverter.getCharset()).toString(), maxHeaderLength)).append("\r\n").toString());
            }
        }
        if (replyTo.length() > 0)
        {
            buffer.append(
            (new StringBuilder()).append(charsetConverter.encodeWithCharset("Reply-To: ", replyTo, maxHeaderLength)).append("\r\n").toString());
        }
        if (references.length() > 0)
        {
            buffer.append(
            (new StringBuilder()).append(charsetConverter.encode((new StringBuilder()).append("References: ").append(references).toString(), maxHeaderLength)).append("\r\n").toString());
        }
        if (organization.length() > 0)
        {
            buffer.append(
            (new StringBuilder()).append(charsetConverter.encodeWithCharset("Organization: ", organization, maxHeaderLength)).append("\r\n").toString());
        }
        if (extraHeaders.length() > 0)
        {
            buffer.append(extraHeaders);
        }
        // The blank line ends the header block before any body bytes.
        buffer.append("\r\n");
        writeLine(buffer.toString());
        // l is the file's length and l1 the total to send, and progress is set up only when l1 is
        // nonzero; for example, 300 text bytes plus a 700 byte file gives a total of 1000.
        long l = getSourceLength();
        long l1 = l;
        if (articleData != null)
        {
            l1 = articleData.length() + l;
        }
        if (l1 != 0L)
        {
            streams[0].total = l1;
            offset = 0L;
            onProgress(0);
            if (articleData != null)
            {
                sendSegmented(MimeEncoding.dotStuff(articleData).toArray(), 2);
            }
            if (l != 0L)
            {
                readSource(filePath, 2, 1, false);
            }
            onLength(0);
        }
        // A CRLF followed by the "." line ends the article; sendCommand then checks the server's
        // reply to the post.
        writeBytes(CRLF_BYTES);
        sendCommand(".");
    }

    /**
     * Joins header, range and pattern with single spaces: header Subject, range 1-100 and pattern
     * *java* send "XPAT Subject 1-100 *java*". Empty parts still leave their spaces.
     */
    private void sendXpat()
            throws ProtocolException
    {
        String s = (new StringBuilder()).append(xpatHeader).append(" ").append(xpatRange).append(" ").append(xpatPattern).toString();
        sendCommand((new StringBuilder()).append("XPAT ").append(s).toString());
    }

    /**
     * Sends GROUP and reads count, first and last from the reply after skipping its status code:
     * "211 1234 3000234 3002322 misc.test" gives articleCount 1234, firstArticle 3000234 and
     * lastArticle 3002322. On any failure currentGroup is emptied, so it never names a group whose
     * GROUP command failed. A non-numeric field becomes code 181.
     */
    private void selectGroup()
            throws ProtocolException
    {
        try
        {
            sendCommand((new StringBuilder()).append("GROUP ").append(currentGroup).toString());
            TokenScanner scanner = new TokenScanner(response, " ");
            scanner.nextToken();
            articleCount = Long.parseLong(scanner.nextToken());
            firstArticle = Long.parseLong(scanner.nextToken());
            lastArticle = Long.parseLong(scanner.nextToken());
        }
        catch (NumberFormatException e)
        {
            currentGroup = "";
            throw new ProtocolException(181, "NNTP protocol error.");
        }
        catch (ProtocolException e)
        {
            currentGroup = "";
            throw e;
        }
    }

    /**
     * Clears the previous article's fields, then allocates fresh header and body buffers unless
     * articleBufferLimit is 0. With 0, getRawHeaders and getArticleText return empty strings and
     * no body lines are kept.
     */
    private void beginArticleFetch()
    {
        clearState();
        if (articleBufferLimit != 0L)
        {
            headerBuffer2 = new StringBuffer();
            articleData = new ByteBuilder();
        }
    }

    /**
     * Splits a LIST or NEWGROUPS line on spaces. "comp.lang.java 0000012345 0000010000 y" gives
     * name comp.lang.java, l = 10000 from the third field, l1 = 12345 from the second, and flag
     * true because the fourth field is compared to Y without regard to case. A non-numeric third
     * field leaves both numbers 0; a bad second field leaves l1 at 0.
     */
    private void parseGroupLine(String s)
            throws ProtocolException
    {
        TokenScanner scanner = new TokenScanner(s, " ");
        String s1 = scanner.nextToken();
        String s2 = scanner.nextToken();
        String s3 = scanner.nextToken();
        boolean flag = StringUtil.equalsIgnoreCase(scanner.nextToken(), "Y");
        long l = 0L;
        long l1 = 0L;
        try
        {
            l = Long.parseLong(s3);
            l1 = Long.parseLong(s2);
        }
        catch (NumberFormatException e)
        {
        }
        addGroup(s1, l, l1, flag);
    }

    /**
     * Splits an XOVER line on tabs. The first field is parsed as the article number, the second
     * and third are header-decoded, the fourth to sixth pass through as text, the seventh and
     * eighth are parsed as numbers, and whatever follows is kept whole as s9. Parsing stops at the
     * first non-numeric value, leaving it and the later numbers at 0.
     */
    private void parseOverviewLine(String s)
            throws ProtocolException
    {
        long l = 0L;
        long l1 = 0L;
        long l2 = 0L;
        TokenScanner scanner = new TokenScanner(s, "\t");
        String s1 = scanner.nextToken();
        String s2 = scanner.nextToken();
        s2 = charsetConverter.decodeHeader(s2);
        String s3 = scanner.nextToken();
        s3 = charsetConverter.decodeHeader(s3);
        String s4 = scanner.nextToken();
        String s5 = scanner.nextToken();
        String s6 = scanner.nextToken();
        String s7 = scanner.nextToken();
        String s8 = scanner.nextToken();
        try
        {
            l2 = Long.parseLong(s1);
            l = Long.parseLong(s7);
            l1 = Long.parseLong(s8);
        }
        catch (NumberFormatException e)
        {
        }
        String s9 = scanner.remainder();
        addOverview(l2, s2, s3, s4, s5, s6, l, l1, s9);
    }

    /**
     * Expects "number value"; the value is the rest of the line. Any parse failure is wrapped as
     * a ProtocolException.
     */
    private void parseXpatLine(String s)
            throws ProtocolException
    {
        try
        {
            StringTokenizer tokenizer = new StringTokenizer(s);
            long l = Long.parseLong(tokenizer.nextToken());
            // An empty delimiter set makes nextToken return the rest of the line: "3000234 Re: hi"
            // gives 3000234 and, after trim, "Re: hi".
            String s1 = tokenizer.nextToken("").trim();
            addXpatResult(l, s1);
        }
        catch (Exception e)
        {
            throw new ProtocolException(e);
        }
    }

    /**
     * Also resets charsetConverter at the start of each action; header parsing and the XOVER and
     * BODY cases change it.
     */
    @Override
    void resetWaiter()
    {
        super.resetWaiter();
        charsetConverter.reset();
    }

    /**
     * action returns to 0 in executeAction's finally block, even when the action failed.
     */
    public boolean isIdle()
    {
        return action == 0;
    }

    public void doAction(int i)
            throws ProtocolException
    {
        executeAction(i);
    }

    /**
     * Action 0 interrupts the running transfer instead of starting one. Other actions fail with
     * 187 while one is running. They then connect and log in first, unless the action is connect
     * (1) or quit (2); a login failure at that point is thrown directly, before action is set.
     * Inside the switch, ProtocolExceptions are recorded with setError. The finally block passes a
     * recorded error to throwPendingError, first dropping the connection when its code is 201.
     */
    private void executeAction(int i) throws ProtocolException {
        if (i == 0) {
            interrupt();
            return;
        }
        if (action != 0) {
            throw new ProtocolException(187,
                    "Busy performing current action.");
        }
        resetWaiter();
        if (!isConnected() && i != 1 && i != 2) {
            connectAndLogin();
        }

        action = i;
        try {
            try {
                // 1 connect, 2 quit, 3 LIST, 4 NEWGROUPS, 5 XOVER, 6 ARTICLE, 7 HEAD, 8 BODY, 9
                // POST, 10 clear fields, 11 XPAT, 12 raw command, 13 GROUP. ARTICLE and HEAD start
                // in header mode 1. BODY starts straight in body mode 2 with inBody true, so the
                // first line gets dot handling.
                switch (i) {
                    case 1:
                        connectAndLogin();
                        break;

                    case 2:
                        quit();
                        break;

                    case 3:
                        sendCommand("LIST");
                        receiveData(4);
                        break;

                    case 4:
                        sendCommand((new StringBuilder()).append("NEWGROUPS ").append(newsDate).toString());
                        receiveData(4);
                        break;

                    case 5:
                        if (charsetConverter.getMode() == 1)
                        {
                            charsetConverter.setCharset("ISO-2022-JP");
                        }
                        sendCommand((new StringBuilder()).append("XOVER ").append(overviewRange).toString());
                        receiveData(5);
                        break;

                    case 6:
                        beginArticleFetch();
                        sendCommand((new StringBuilder()).append("ARTICLE ").append(articleId).toString());
                        receiveData(1);
                        break;

                    case 7:
                        beginArticleFetch();
                        sendCommand((new StringBuilder()).append("HEAD ").append(articleId).toString());
                        receiveData(1);
                        break;

                    case 8:
                        beginArticleFetch();
                        if (charsetConverter.getMode() == 1)
                        {
                            charsetConverter.setCharset("ISO-2022-JP");
                        }
                        inBody = true;
                        sendCommand((new StringBuilder()).append("BODY ").append(articleId).toString());
                        receiveData(2);
                        break;

                    case 9:
                        postMessage();
                        break;

                    case 10:
                        clearState();
                        break;

                    case 11:
                        sendXpat();
                        receiveData(6);
                        break;

                    case 12:
                        if (rawCommand.length() > 0)
                        {
                            sendCommand(rawCommand);
                        }
                        break;

                    case 13:
                        selectGroup();
                        break;
                }
            } catch (ProtocolException e) {
                setError(e);
            }
        } finally {
            try {
                // error is the base field that setError fills, so errors recorded by event
                // handlers during receiveData surface here too.
                if (error != null)
                {
                    if (error.getErrorCode() == 201)
                    {
                        doConnect(false);
                    }
                    throwPendingError();
                }
            } finally {
                action = 0;
            }
        }
    }

    public String getServer()
    {
        return getRemoteHost();
    }

    public void setServer(String server) throws ProtocolException
    {
        try
        {
            setRemoteHost(server);
        }
        catch (ProtocolException ex)
        {
            throw ex;
        }
    }

    public int getPort()
    {
        return getRemotePort();
    }

    public void setPort(int port) throws ProtocolException
    {
        try
        {
            setRemotePort(port);
        }
        catch (ProtocolException ex)
        {
            throw ex;
        }
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String s)
    {
        if (s == null)
        {
            s = "";
        }
        username = s;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String s)
    {
        if (s == null)
        {
            s = "";
        }
        password = s;
    }

    public String getFrom()
    {
        return from;
    }

    public void setFrom(String s)
    {
        from = StringUtil.normalize(s);
    }

    public String getReplyTo()
    {
        return replyTo;
    }

    public void setReplyTo(String s)
    {
        if (s == null)
        {
            s = "";
        }
        replyTo = s;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String s)
    {
        subject = StringUtil.normalize(s);
    }

    public String getNewsgroups()
    {
        return newsgroups;
    }

    public void setNewsgroups(String s)
    {
        if (s == null)
        {
            s = "";
        }
        newsgroups = s;
    }

    public String getReferences()
    {
        return references;
    }

    public void setReferences(String s)
    {
        references = StringUtil.normalize(s);
    }

    public String getOrganization()
    {
        return organization;
    }

    public void setOrganization(String s)
    {
        if (s == null)
        {
            s = "";
        }
        organization = s;
    }

    public String getExtraHeaders()
    {
        return extraHeaders;
    }

    /**
     * postMessage sends this text as is after the generated headers, and a Content-Type line at
     * the start of one of its lines suppresses the generated charset header.
     */
    public void setExtraHeaders(String s)
    {
        extraHeaders = normalizeHeaderBlock(s);
    }

    public String getRawHeaders()
    {
        if (headerBuffer2 == null)
        {
            return "";
        }
        else
        {
            return headerBuffer2.toString();
        }
    }

    public String getArticleText()
    {
        if (articleData == null)
        {
            return "";
        }
        else
        {
            return articleData.decode();
        }
    }

    /**
     * The text is encoded to bytes with the converter's current charset and tagged with that
     * charset. Null removes it, so postMessage sends only the file, if any.
     */
    public void setArticleText(String s)
            throws ProtocolException
    {
        if (s == null)
        {
            articleData = null;
        }
        else
        {
            (articleData = new ByteBuilder().append(charsetConverter.encodeBytes(s))).setEncoding(charsetConverter.getCharset());
        }
    }

    public String getNewsDate()
    {
        return newsDate;
    }

    public void setNewsDate(String s)
    {
        if (s == null)
        {
            s = "";
        }
        newsDate = s;
    }

    public String getCurrentGroup()
    {
        return currentGroup;
    }

    /**
     * A nonempty name runs GROUP at once through action 13, which updates the article counts or
     * throws and empties currentGroup; an empty name only clears it.
     */
    public void setCurrentGroup(String s)
            throws ProtocolException
    {
        if (s == null)
        {
            s = "";
        }
        currentGroup = s;
        if (s.length() > 0)
        {
            executeAction(13);
        }
    }

    public long getFirstArticle()
    {
        if (firstArticle > Long.MAX_VALUE)
        {
            return -1L;
        }
        else
        {
            return firstArticle;
        }
    }

    public long getLastArticle()
    {
        if (lastArticle > Long.MAX_VALUE)
        {
            return -1L;
        }
        else
        {
            return lastArticle;
        }
    }

    public long getArticleCount()
    {
        if (articleCount > Long.MAX_VALUE)
        {
            return -1L;
        }
        else
        {
            return articleCount;
        }
    }

    public String getArticleId()
    {
        return articleId;
    }

    public void setArticleId(String s)
            throws ProtocolException
    {
        if (s == null)
        {
            s = "";
        }
        if (s.equals(articleId))
        {
            return;
        }
        else
        {
            articleId = s;
            return;
        }
    }

    public String getOverviewRange()
    {
        return overviewRange;
    }

    public void setOverviewRange(String s)
    {
        if (s == null)
        {
            s = "";
        }
        overviewRange = s;
    }

    public int getMaxHeaderLength()
    {
        return maxHeaderLength;
    }

    /**
     * Negative values are stored as 0.
     */
    public void setMaxHeaderLength(int i)
    {
        if (i <= 0)
        {
            i = 0;
        }
        maxHeaderLength = i;
    }

    /**
     * Stores the command and runs action 12. That action sends the command only when it is
     * nonempty and reads just the status reply, which is left in response; no multi-line data is
     * read.
     */
    public void sendRawCommand(String s)
            throws ProtocolException
    {
        if (s == null)
        {
            s = "";
        }
        rawCommand = s;
        executeAction(12);
    }

    public long getMaxLines()
    {
        return maxLines;
    }

    public void setMaxLines(long l)
            throws ProtocolException
    {
        maxLines = l;
    }

    public String getXpatHeader()
    {
        return xpatHeader;
    }

    public void setXpatHeader(String s)
            throws ProtocolException
    {
        if (s == null)
        {
            s = "";
        }
        xpatHeader = s;
    }

    public String getXpatPattern()
    {
        return xpatPattern;
    }

    public void setXpatPattern(String s)
            throws ProtocolException
    {
        if (s == null)
        {
            s = "";
        }
        xpatPattern = s;
    }

    public String getXpatRange()
    {
        return xpatRange;
    }

    public void setXpatRange(String s)
            throws ProtocolException
    {
        if (s == null)
        {
            s = "";
        }
        xpatRange = s;
    }

    public String getDateHeader()
    {
        return dateHeader;
    }

    public String getMessageId()
    {
        return messageIdHeader;
    }

    public Vector getHeaders()
    {
        return headers;
    }

    public Vector getOverviews()
    {
        return overviews;
    }

    public Vector getGroups()
    {
        return groups;
    }

    /**
     * Forwards the first three arguments to the listener; the fourth is not passed on.
     */
    @Override
    public void fireConnectionStatusEvent(String s, int i, String s1,
                                          String s2)
    {
        if (listener != null)
        {
            listener.fireConnectionStatus(s, i, s1);
        }
    }

    @Override
    public void fireConnectedEvent(int i, String s)
    {
        // A nonzero status records error 182 through setError rather than throwing, so it surfaces
        // at the end of the running action.
        if (i == 0)
        {
            onStatus(2, "Connected.");
        }
        else
        {
            setError(new ProtocolException(182, "Error communicating with server."));
        }
    }

    @Override
    public void fireDisconnectedEvent(int i, String s)
    {
        if (i == 0)
        {
            onStatus(2, "Disconnected.");
        }
        else
        {
            setError(new ProtocolException(182, "Error communicating with server."));
        }
    }

    /**
     * Called for each received piece of data, with flag true when the piece ends a line; CRLF is
     * added and lines are counted only then. mode2 picks the parser, and setting mode2 to 0 is
     * what releases the wait loop in receiveData.
     */
    @Override
    public void fireDataInEvent(byte data[], boolean flag)
    {
        if (mode2 == 0)
        {
            super.fireDataInEvent(data, flag);
            return;
        }
        switch (mode2)
        {
            case 1: // '\001'
                // Header lines are handled only when complete.
                if (flag)
                {
                    // an empty line ends the header block
                    if (data.length == 0)
                    {
                        // The empty line between headers and body. If a target file name is set,
                        // that file is opened at offset 0; then body mode 2 starts with inBody
                        // true, so the first body line gets dot handling.
                        if (fileName.length() != 0)
                        {
                            try
                            {
                                openFileAt(0L);
                            }
                            catch (ProtocolException e)
                            {
                                setError(e);
                                setError(e);
                            }
                        }
                        inBody = true;
                        mode2 = 2;
                        return;
                    }
                    // A lone "." here ends a HEAD reply, which has no body.
                    if (data.length == 1 && data[0] == 46)
                    {
                        mode2 = 0;
                        return;
                    }
                    String s1 = StringUtil.bytesToString(data);

                    String s2;
                    String s3;
                    // Continuation lines give an empty name, so headerName keeps the previous one
                    // and the value is appended to the same field; a folded Subject ends up with
                    // both parts joined in subject.
                    s2 = MimeHeaders.nameOf(s1);
                    s3 = MimeHeaders.extractValue(s1);
                    addHeader(s2, s3);
                    if (s2.length() > 0)
                    {
                        headerName = s2;
                    }
                    // The raw copy rebuilds each line as "Name: value" and each continuation as "
                    // value", each ending in CRLF.
                    if (headerBuffer2 != null)
                    {
                        if (s2.length() > 0)
                        {
                            headerBuffer2.append(s2).append(":");
                        }
                        headerBuffer2.append(" ").append(s3).append("\r\n");
                    }
                    // A Content-Type header switches the converter charset for later decoding and
                    // tags articleData with it. Subject, From and Reply-To values are
                    // header-decoded before being stored.
                    if (headerName.equalsIgnoreCase("Content-Type"))
                    {
                        charsetConverter.setCharsetFromType(s3);
                        if (articleData != null)
                        {
                            articleData.setEncoding(charsetConverter.getCharset());
                        }
                    }
                    else if (headerName.equalsIgnoreCase("Subject")
                            || headerName.equalsIgnoreCase("From")
                            || headerName.equalsIgnoreCase("Reply-To"))
                    {
                        s3 = charsetConverter.decodeHeader(s3);
                    }
                    if (headerName.equalsIgnoreCase("from"))
                    {
                        from = (new StringBuilder()).append(from).append(s3).toString();
                    }
                    else if (headerName.equalsIgnoreCase("reply-to"))
                    {
                        replyTo = (new StringBuilder()).append(replyTo).append(s3).toString();
                    }
                    else if (headerName.equalsIgnoreCase("newsgroups"))
                    {
                        newsgroups = (new StringBuilder()).append(newsgroups).append(s3).toString();
                    }
                    else if (headerName.equalsIgnoreCase("references"))
                    {
                        references = (new StringBuilder()).append(references).append(s3).toString();
                    }
                    else if (headerName.equalsIgnoreCase("organization"))
                    {
                        organization = (new StringBuilder()).append(organization).append(s3).toString();
                    }
                    else if (headerName.equalsIgnoreCase("subject"))
                    {
                        subject = (new StringBuilder()).append(subject).append(s3).toString();
                    }
                    else if (headerName.equalsIgnoreCase("message-id"))
                    {
                        messageIdHeader = (new StringBuilder()).append(messageIdHeader).append(s3).toString();
                    }
                    else if (headerName.equalsIgnoreCase("date"))
                    {
                        dateHeader = (new StringBuilder()).append(dateHeader).append(s3).toString();
                    }
                }
                return;

            // First body piece: signals the start of transfer 1, switches to mode 3 and restarts
            // the line count. An empty first piece is consumed here; any other falls through to
            // normal body handling.
            case 2: // '\002'
                onProgress(1);
                mode2 = 3;
                lineCount = 0L;
                if (data.length == 0)
                {
                    return;
                }
                // fall through

            case 3: // '\003'
                // at a line start, a lone "." ends the body and a leading "." is unstuffed
                if (inBody && data.length > 0 && data[0] == 46)
                {
                    // A lone "." closes the output, signals the end of transfer 1 and ends the
                    // reply. Otherwise one leading dot is dropped, so "..sig" is written as
                    // ".sig".
                    if (data.length == 1)
                    {
                        closeStreams();
                        onLength(1);
                        mode2 = 0;
                        return;
                    }
                    data = StringUtil.copyRange(data, 1, data.length - 1);
                }
                // inBody becomes true only after a piece that ends a line, so a "." at the start
                // of a later piece of a split line is left alone.
                inBody = flag;
                try
                {
                    writeDataWithSuffix(data, flag ? CRLF_BYTES : EMPTY_BYTES);
                }
                catch (ProtocolException e)
                {
                    setError(e);
                    setError(e);
                }
                if (flag)
                {
                    lineCount++;
                }
                if (articleData != null)
                {
                    // maxLines caps the number of body lines kept in articleData; 0 keeps all of
                    // them. Output is written either way.
                    if (maxLines == 0L || lineCount <= maxLines)
                    {
                        // With maxLines 2, the first two complete lines are kept and the third,
                        // counted as 3, is skipped.
                        articleData.appendBytes(data);
                        if (flag)
                        {
                            articleData.append(CRLF_BYTES);
                        }
                    }
                }
                // transferred counts the bytes written plus 2 per line end; for example, the line
                // "abc" adds 5.
                transferred += data.length;
                if (flag)
                {
                    transferred += 2;
                }
                notifyTransfer(1, transferred, data, flag);
                return;

            default:
                break;
        }
        // List modes 4 to 6 collect pieces in lineBuffer. An empty buffer or a lone "." ends the
        // reply. A complete line is parsed according to the mode and then cleared. A line that
        // fails to parse is recorded with setError, and the listing continues.
        lineBuffer.appendBytes(data);
        if (lineBuffer.length() != 0 && (lineBuffer.length() != 1 || lineBuffer.buffer()[0] != 46))
        {
            if (flag)
            {
                try
                {
                    switch (mode2)
                    {
                        case 5: // '\005'
                            parseOverviewLine(lineBuffer.toString());
                            break;

                        case 4: // '\004'
                            parseGroupLine(lineBuffer.toString());
                            break;

                        case 6: // '\006'
                            parseXpatLine(lineBuffer.toString());
                            break;
                    }
                }
                catch (ProtocolException e)
                {
                    setError(e);
                }
                lineBuffer.reset();
            }
        }
        else
        {
            mode2 = 0;
        }
    }

    @Override
    public void onProgress(int i)
    {
        if (listener != null)
        {
            listener.fireStartTransfer(i);
        }
    }

    @Override
    public void onLength(int i) {
        if (listener != null)
        {
            listener.fireEndTransfer(i);
        }
    }

    /**
     * Reports progress for stream i with a percentage from streams[i].computePercent;
     * fireDataInEvent passes the running transferred count.
     */
    public void notifyTransfer(int i, int j, byte data[],
                                       boolean flag)
    {
        if (listener != null)
        {
            listener.fireTransfer(i, j,
            streams[i].computePercent(j), data, flag);
        }
    }

    /**
     * Same report for transfers the base class drives, always with flag false.
     */
    @Override
    public void onChunk(int i, long l, byte data[])
    {
        if (listener != null)
        {
            listener.fireTransfer(i, l,
            streams[i].computePercent(l), data, false);
        }
    }

    @Override
    public void onError(int i, String s)
    {
        if (listener != null)
        {
            listener.fireError(i, s);
        }
    }

    /**
     * Stores a field unless headerLimit is reached, and always forwards the line to the listener.
     * The continuation test uses <= so the last kept header still takes its continuations: with
     * headerLimit 2 and two fields stored, a continuation is appended to the second, while a third
     * header is dropped. headerLimit 0 stores nothing.
     */
    public void addHeader(String s, String s1)
    {
        // an empty name marks a continuation of the previous header
        if (s.length() == 0 && headerLimit != 0 && (headerLimit == -1 || headers.size() <= headerLimit))
        {
            ((HeaderField)headers.lastElement()).appendValue(s1);
        }
        else if (headerLimit == -1 || headers.size() < headerLimit)
        {
            headers.addElement(new HeaderField(s, s1));
        }
        if (listener != null)
        {
            listener.fireHeader(s, s1);
        }
    }

    public void addGroup(String s, long l, long l1, boolean flag)
    {
        // For example, groupLimit 100 keeps the first 100 groups of a LIST, but the listener hears
        // every one.
        if (groupLimit == -1 || groups.size() < groupLimit)
        {
            NewsGroup group = new NewsGroup(s, l, l1, flag);
            groups.addElement(group);
        }
        if (listener != null)
        {
            listener.fireGroupList(s, l, l1, flag);
        }
    }

    public void addOverview(long l, String s, String s1, String s2,
                                    String s3, String s4, long l1, long l2, String s5)
    {
        // Same rule as addGroup: overviewLimit bounds the stored entries, but every line still
        // reaches the listener.
        if (overviewLimit == -1 || overviews.size() < overviewLimit)
        {
            NewsOverview overview = new NewsOverview(l, s, s1, s2,
            s3, s4, l1, l2, s5);
            overviews.addElement(overview);
        }
        if (listener != null)
        {
            listener.fireGroupOverview(l, s, s1, s2, s3, s4, l1, l2, s5);
        }
    }

    /**
     * XPAT hits are not stored; they reach callers only through the listener.
     */
    public void addXpatResult(long l, String s)
    {
        if (listener != null)
        {
            listener.fireGroupSearch(l, s);
        }
    }

    /**
     * Level 0 marks commands sent, 1 server replies and 2 client notices, as the calls in this
     * class use them.
     */
    @Override
    public void onStatus(int i, String s)
    {
        if (listener != null)
        {
            listener.firePITrail(i, s);
        }
    }
}
