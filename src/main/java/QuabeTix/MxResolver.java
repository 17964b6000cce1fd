package QuabeTix;

/**
 * Use to get mail server addresses from DNS.
 * Returns mail servers for a domain by sending an MX query to a DNS server.
 */
public class MxResolver extends UdpControl {

    private String mailServer = "";
    private String domain = "";
    protected int requestId = 1;
    private int pending = 0;
    private String status = "";
    private ResponseListener listener = null;

    /**
     * Creates an instance of the mxresolver class.
     */
    public MxResolver( Object client, Object syncObject ) {
        super( client, syncObject );
        if ( client instanceof ResponseListener ) listener = (ResponseListener) client;
        resetState();
    }

    @Override
    public void dispose() {

        resetState();
    }

    private void resetState() {
        mailServer = "";
        domain = "";
        requestId = 1;
        pending = 0;
        status = "";
        // default DNS port
        try { setDNSPort( 53 ); } catch ( ProtocolException x ) {}
    }

    /**
     * Sends the query for mail servers.
     * Queries the DNS server set as remote host for the MX records of the domain.
     * Everything up to the last '@' is skipped, so an e-mail address may be given.
     * Waits until the response arrives or the timeout passes; a null or empty
     * host cancels the current query.
     */
    public void sendQuery( String host ) 
            throws ProtocolException {
        synchronized ( syncObject ) {
            if ( host == null || host.length() == 0 ) {
                mailServer = "";
                status = "";
                pending = 0;
                try {
                    setActive( false );
                } catch ( ProtocolException ex ) { }
                return;
            } else if ( pending != 0 ) 
                throw new ProtocolException( 530, "Busy performing current action." );
            // With no timeout, pending stays 0, so the query is sent without waiting for a reply.
            if ( timeoutValue > 0 ) pending = requestId;
        }
        mailServer = "";
        status = "";
        domain = host;
        byte[] bHost = StringUtil.toBytes( host );
        // Everything up to the last '@' is skipped; with no '@', lastIndexOf gives -1 and start is
        // 0.
        int start = host.lastIndexOf( '@' ) + 1;
        // 12 header bytes, one length byte per label replacing each dot plus the first, a zero
        // terminator and 4 type/class bytes. For "a.com": 5 + 13 + 5 = 23 bytes.
        byte[] bQuery = new byte[host.length() + 13 - start + 5];
        // build query packet
        int pos = 0;
        bQuery[pos++] = (byte) ( requestId >> 8 );
        bQuery[pos++] = (byte) ( requestId & 0xFF );
        // Header flags set only the recursion-desired bit; one question, no other records.
        bQuery[pos++] = (byte) 0x01;
        bQuery[pos++] = (byte) 0;
        bQuery[pos++] = (byte) 0;
        bQuery[pos++] = (byte) 0x01;
        bQuery[pos++] = (byte) 0;
        bQuery[pos++] = (byte) 0;
        bQuery[pos++] = (byte) 0;
        bQuery[pos++] = (byte) 0;
        bQuery[pos++] = (byte) 0;
        bQuery[pos++] = (byte) 0;
        int nextPos = 0;
        do {
            nextPos = host.indexOf( '.', start );
            // Label length is written as one byte, so it is the distance to the next dot or to the
            // end.
            int i = ( nextPos == -1 ? host.length() - start : nextPos - start );
            bQuery[pos++] = (byte) i;
            System.arraycopy( bHost, start, bQuery, pos, i );
            pos += i;
            start = nextPos + 1;
        } while ( nextPos != -1 );
        bQuery[pos++] = (byte) 0;
        bQuery[pos++] = (byte) 0;
        bQuery[pos++] = (byte) 15; // MXRecord;
        bQuery[pos++] = (byte) 0;
        bQuery[pos++] = (byte) 1; // Internet;
        requestId++;
        // The id wraps within 1 to 0x7FFF; 0 is skipped, because pending 0 means no query is
        // waiting.
        requestId = requestId & 0x7FFF;
        if ( requestId == 0 ) requestId++;
        // send it
        try {
            long start2 = System.currentTimeMillis();
            if (!isActive()) setActive( true );
            sendChecked( bQuery );
            synchronized ( syncObject ) {
                while ( isActive() && pending != 0 ) {
                    // The remaining wait is measured from before activation, so repeated wakeups
                    // share one overall deadline.
                    int ms = (int) ( timeoutValue * timeoutInMilliseconds + start2 - System.currentTimeMillis() );
                    if ( ms <= 0 ) throw new ProtocolException( 201, "Timeout." );
                    waitFor(ms);
                }
            }
        } finally {
            synchronized ( syncObject ) {
                // Cleared in finally so a timeout or send failure does not leave the resolver
                // busy.
                pending = 0;
            }
        }
    }

    @Override
    void interruptWait() {
        sendQuery( (String) null );
    }

    public int getDNSPort() { return getRemotePort(); }

    public void setDNSPort(int port) throws ProtocolException {
        setRemotePort( port );
    }

    public String getServer() { return getRemoteHost(); }

    public void setServer(String host) throws ProtocolException {
        setRemoteHost( host );
    }

    public boolean isIdle() { return pending == 0; }

    /**
     * mail server with the lowest preference value from the last response.
     */
    public String getMailServer() { return mailServer; }

    /**
     * request id for the next query.
     */
    public int getRequestId() {
        synchronized ( syncObject ) {
            return requestId;
        }
    }

    /**
     * request id for the next query, from 1 to 0x7FFF.
     * @see #getRequestId
     */
    public void setRequestId(int id) throws ProtocolException {
        synchronized ( syncObject ) {
            if ( id < 1 || id > 0x7FFF ) throw new ProtocolException( 202, "RequestId out of range." );
            requestId = id;
        }
    }

    /**
     * status or error message from the last DNS response.
     */
    public String getStatus() { return status; }

    /**
     * Reads a DNS name starting at pos into s, following compression pointers.
     * Returns the position just after the name.
     */
    private int readName(byte[] buf, int pos, StringBuffer s) {
        // Names are read only within buf; an out-of-range start returns buf.length.
        if (pos >= buf.length) return buf.length; // best we can do
        int fake = 0;
        int jumps = 0;
        while (pos < buf.length && buf[pos] != (byte) 0x00) {
            int len = buf[pos] & 0xFF;
            if ((len & 0xC0) > 0) {
                // Each pointer jump is counted and capped at the buffer length so pointer loops
                // end.
                if (pos + 1 >= buf.length || ++jumps > buf.length) { pos = buf.length; break; }
                // After the first pointer, the returned position is just past that 2-byte pointer,
                // not past the target name.
                if (fake == 0) fake = pos + 2;
                // The low 14 bits of the pointer are an offset from the start of the message.
                pos = ( StringUtil.readBigEndian( buf, pos, 2 ) & 0x3FFF );
            } else {
                if (pos + 1 + len > buf.length) { pos = buf.length; break; }
                if ( s.length() > 0 ) s.append('.');
                s.append( StringUtil.bytesToString( buf, pos+1, len ) );
                pos += 1 + len;
            }
        }
        if (fake > 0) pos = fake;
        else if (pos >= buf.length) pos = buf.length;
        else pos++;
        return pos;
    }

    /**
     * Parses a DNS response and reports each MX record in it.
     */
    @Override
    public void dispatchData( byte[] remote, String host, int port ) {
        StringBuffer x = new StringBuffer();
        if ( remote.length < 12 ) return;
        int requestid = StringUtil.readBigEndian( remote, 0, 2 );
        // The low 4 bits of byte 3 are the DNS response code; any nonzero code is reported and
        // parsing stops.
        int respCode = ( remote[3] & 0x0F );
        if ( respCode != 0 ) {
            switch ( respCode ) {
            case 1: status = "Format error"; break;
            case 2: status = "Server failure"; break;
            case 3: status = "Name error"; break;
            case 4: status = "Not implemented"; break;
            case 5: status = "Refused"; break;
            default: status = "Unknown Error";
            }
            readName(remote, 12, x);
            notifyResponse( requestid, x.toString(), "", 0, 0, respCode, status, false );
            return;
        }
        int questionCount = StringUtil.readBigEndian( remote, 4, 2  );
        int answerCount = StringUtil.readBigEndian( remote, 6, 2  );
        StringUtil.readBigEndian( remote, 8, 2  );
        StringUtil.readBigEndian( remote, 10, 2  );
        if ( answerCount == 0 ) {
            status = "No mail servers were found.";
            notifyResponse( requestid, x.toString(), "", 0, 0, 100, status, false );
            return;
        }
        int pos = 12;
        for ( int j = 0; j < questionCount; j++ ) {
            int qnlen = readName(remote, pos, x);
            // Each question is followed by 4 bytes of type and class.
            pos = qnlen + 4;
        }
        synchronized ( syncObject ) {
        int lowestPreference = 0xFFFF;
        String backupServer = "";
        for ( int i = 0; i < answerCount; i++) {
            int qnlen = readName(remote, pos, new StringBuffer());
            // 10 bytes follow the owner name: type, class, 4-byte TTL and data length.
            if ( qnlen + 10 > remote.length ) break;
            int recordType = StringUtil.readBigEndian(remote, qnlen, 2);
            int dnsClass = StringUtil.readBigEndian(remote, qnlen + 2, 2);
            int ttl = StringUtil.readBigEndian(remote, qnlen + 4, 4);
            int byteLen = StringUtil.readBigEndian(remote, qnlen + 8, 2);
            qnlen += 10;
            if ( recordType == 15 && dnsClass == 1 ) {
                if ( qnlen + 2 > remote.length ) break;
                int preference = StringUtil.readBigEndian( remote, qnlen, 2  );
                StringBuffer recordData = new StringBuffer();
                readName(remote, qnlen + 2, recordData);
                // Strictly lower wins, so among equal preferences the first record is kept as the
                // mail server.
                if ( preference < lowestPreference ) {
                    backupServer = recordData.toString();
                    lowestPreference = preference;
                }
                notifyResponse( requestid, x.toString(), recordData.toString(), preference, ttl, respCode, "OK", false );
            }
            // Records are skipped by their declared data length, whether or not they were MX.
            pos = qnlen + byteLen;
        }
        mailServer = backupServer;
        status = "OK";
        }
    }

    /**
     * Reports a response to the listener; a response matching the pending
     * request id also wakes a waiting {@link #sendQuery}.
     */
    public void notifyResponse(int requestId, String domain, String status, int preference, int ttl, int recordType, String report, boolean authoritative ) {
        // Only a response whose id matches the waiting query releases sendQuery.
        if ( requestId == pending ) {
            pending = 0;
            NetworkUtils.notifyAllWaiters( syncObject );
        }
        if ( listener != null ) listener.fireResponse( requestId, domain, status, preference, ttl, recordType, report, authoritative );}

    @Override
    public void onError(int error_code, String desc) {
        // Any error ends the wait in sendQuery.
        pending = 0;
        if ( listener != null ) listener.fireError( error_code, desc );
    }

    public int getStatusCode() { return 0; }
}
