/*
 * Resolves host names by building DNS query packets, sending them over one of three paths, and
 * parsing the replies into three record lists before reporting them to a listener. query() encodes
 * the header and question, then hands the bytes to the length-prefixed connection when dohEnabled
 * is set, to a DohConnection when transport is non-zero, or otherwise to the inherited send.
 * Replies arrive in dispatchData, which decodes wire-format bytes or, for transport 3 with DoH
 * method 2, a JSON document. It then fills answerSections, writes the optional protocol log and
 * fires the response event. The responding flag and the waits on syncObject tie the blocking query
 * loop to the reply handler.
 */
package QuabeTix;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Extends MxResolver, whose server, timeout, active state, requestId, syncObject and waiter
 * methods it reuses for the plain send path.
 */
public class DnsClient extends MxResolver {
  // properties
  private String hostName;
  private int queryType;
  private boolean recursionDesired;
  private int dnsClass;
  /**
   * Index into answerSections used by getRecords: 0 for answers, 1 for authority and 2 for
   * additional, matching how the reply handlers fill them.
   */
  private int recordSection;
  private int responseCode;
  private String responseText;
  private boolean truncated;
  /**
   * Holds the whole last wire reply so readName can follow compression pointers that refer back to
   * earlier offsets.
   */
  private ByteBuilder replyBuffer;
  /**
   * Three record lists, refilled for each reply; initialize must put a Vector in every slot before
   * clearResponse clears them.
   */
  private Vector[] answerSections;
  /**
   * True while the response listener runs; query() waits while it is set, so a new query cannot
   * clear records the listener is still reading.
   */
  private boolean responding;
  private boolean protocolLogEnabled;
  /**
   * Collected only while protocolLogEnabled is set, and read back through the DNSProtocolLog
   * config entry.
   */
  private StringBuffer protocolLog;
  private SecureSocketClient connection;
  private LengthPrefixedDataHandler requestSender;
  /**
   * Selects the length-prefixed connection path in sendQuery. queryName sets it from
   * connectionMode, and dispatchData can turn it on after a truncated reply when connectionMode is
   * 0.
   */
  private boolean dohEnabled;
  /**
   * With 0, a truncated reply is retried over the length-prefixed path; 2 always uses that path;
   * other values, including the default 1, never set dohEnabled.
   */
  private int connectionMode;
  /**
   * Non-zero values create dohClient; 3 also forces request ID 0 and, together with dohMethod 2,
   * makes replies parse as JSON.
   */
  private int transport;
  private DohConnection dohClient;
  private String dohUrl;
  private int dohMethod;
  private boolean unusedFlag;
  private boolean idnEnabled;

  /**
   * Receives response and error events; taken from the constructor target when it implements
   * SecureEventListener, otherwise events are dropped.
   */
  private SecureEventListener listener5;

  /**
   * Creates a new Dnsclient.
   */
  public DnsClient(Object target, Object syncRoot) {
    // private init
    super(target, syncRoot);
    hostName = "";
    queryType = 1;
    recursionDesired = true;
    dnsClass = 1;
    recordSection = 0;
    responseCode = 0;
    responseText = "";
    truncated = false;
    replyBuffer = new ByteBuilder();
    answerSections = new Vector[3];
    responding = false;
    protocolLogEnabled = false;
    protocolLog = new StringBuffer();
    connection = null;
    requestSender = null;
    dohEnabled = false;
    connectionMode = 1;
    transport = 0;
    dohClient = null;
    dohUrl = "";
    dohMethod = 0;
    idnEnabled = false;

    listener5 = null;

    if (target instanceof SecureEventListener) {
      listener5 = (SecureEventListener) target;
    }

    // Builds the connection pair and the record lists; the assignments above are all repeated
    // there.
    initialize();
  }

  /**
   * Resets the object to its initial state.
   *
   * @see DnsClient
   */
  @Override
  public void dispose() {
    // Keeps listener5 but rebuilds everything else, including a fresh connection, emptied records
    // and transport 0.
    initialize();
  }

  /**
   * Initializes the object
   *
   * @see DnsClient
   */
  private void initialize() {
    // initialize properties
    hostName = "";
    queryType = 1;
    recursionDesired = true;
    dnsClass = 1;
    recordSection = 0;
    responseCode = 0;
    responseText = "";
    replyBuffer = new ByteBuilder();
    answerSections = new Vector[3];
    responding = false;
    protocolLogEnabled = false;
    protocolLog = new StringBuffer();

    // initialize fields
    connection = null;
    requestSender = null;
    dohEnabled = false;

    connectionMode = 1;
    // Goes through the setter so any dohClient left from an earlier setTransport call is dropped.
    setTransport(0);
    dohUrl = "";
    dohMethod = 0;
    idnEnabled = false;

    connection = new SecureSocketClient(null, syncObject);
    // requestSender is built from this client and the connection, then registered as the
    // connection's event target.
    requestSender = new LengthPrefixedDataHandler(this, connection);
    connection.setEventTargets(requestSender);

    // Each slot needs a Vector before clearResponse runs, because that method calls clear() on all
    // three.
    for (int ctr = 0; ctr < answerSections.length; ctr++) {
      answerSections[ctr] = new Vector();
    }

    setRecursionDesired(true);
    clearResponse();
    // A ProtocolException from enabling data acceptance is ignored, so construction does not fail
    // on it.
    try {
      setAcceptData(true);
    }
    catch (ProtocolException exc) { }
  }

  /**
   * Clears the records in the object.
   */
  private void clearResponse() {
    responseCode = 0;
    responseText = "";
    dnsClass = 1;
    truncated = false;

    for (int ctr = 0; ctr < answerSections.length; ctr++) {
      answerSections[ctr].clear();
    }

    // The log is only emptied while logging is enabled; text from before logging was switched off
    // stays.
    if (protocolLogEnabled) {
      protocolLog.setLength(0);
    }
  }

  //**************************************************************************
  // Public methods
  //**************************************************************************

  /**
   * Sets the DNS server to use; an https:// URL is kept as the DoH URL.
   *
   * @see DnsClient
   */
  @Override
  public void setServer(String value) throws ProtocolException {
    if (isActive()) {
      setActive(false);
    }

    if (StringUtil.isNullOrEmpty(value) || !value.toLowerCase().startsWith("https://")) {
      super.setServer(value);
    }
    else {
      dohUrl = value;
    }
  }

  /**
   * The records in the selected record section.
   */
  public java.util.Vector getRecords() {
    // Returns the live Vector, which each new query clears and refills in place, so a held
    // reference sees later results.
    return answerSections[recordSection];
  }

  /**
   * Returns the value of the field with the specified name for the record at the specified index.
   *
   * @see DnsClient
   */
  public String getRecordValue(int recordIndex, String fieldName) {
    Vector records = getRecords();
    // The index is checked against the selected section only; out of range gives error 220.
    if (recordIndex < 0 || recordIndex >= records.size()) {
      throw new ProtocolException(220, "Invalid record index (out of range).");
    }

    return StringUtil.bytesToString(((DnsRecord) (records.elementAt(recordIndex))).getFieldBytes(fieldName));
  }

  /**
   * The type of resource records to query from the DNS server.
   */
  public void setQueryType(int newQueryType) {
    // Read when query() runs, not when set; 100 triggers a reverse lookup.
    queryType = newQueryType;
  }

  public int getQueryType() {
    return queryType;
  }

  /**
   * The host name to query from the DNS server.
   */
  public String getHostName() {
    return hostName;
  }

  /**
   * If "true", the name server will perform recursive queries (default is "true").
   */
  public void setRecursionDesired(boolean bRecursion) {
    recursionDesired = bRecursion;
  }

  public boolean getRecursionDesired() {
    return recursionDesired;
  }

  /**
   * The response code of the last response.
   */
  @Override
  public int getStatusCode() {
    return responseCode;
  }

  @Override
  public String getStatus() {
    return responseText;
  }

  /**
   * The transport to use; any value but 0 sends queries through a DohConnection. The default is 0.
   */
  public void setTransport(int value) {
    transport = value;

    // Each call replaces dohClient: 0 drops it and any other value builds a new DohConnection,
    // which switches every path helper below.
    dohClient = (value == 0) ? null : new DohConnection(listener5, syncObject, this);
  }

  public int getTransport() {
    return transport;
  }

  public String getDohUrl() {
    return dohUrl;
  }

  public int getDohMethod() {
    return dohMethod;
  }

  /**
   * Type of records to get from the DNS server. The default value is 0.
   *
   * @see DnsClient
   */
  public int getRecordSection() {
    return recordSection;
  }

  public void setRecordSection(int newRecordSection) throws ProtocolException {
    // Values below 0 or above 3 are rejected with error 222.
    if (newRecordSection < 0 || newRecordSection > 3) {
      throw new ProtocolException(222, "Invalid record source.");
    }

    recordSection = newRecordSection;
  }

  /**
   * Cancels the current call.
   *
   * @see DnsClient
   */
  @Override
  public void interrupt() throws ProtocolException {
    // Wakes whichever waiter the current path uses, then, on the length-prefixed path, interrupts
    // a connected socket.
    finishSending();

    if (dohEnabled && connection.isConnected()) {
      connection.interrupt();
    }
  }

  @Override
  void waitFor(int timeout) throws ProtocolException {
    // Waits on both the inherited state and the length-prefixed connection, since a query may use
    // either.
    super.waitFor(timeout);
    connection.waitFor(timeout);
  }

  /**
   * This and the helpers below pick dohClient when present and the inherited mechanism otherwise,
   * so query() runs the same steps on both paths.
   */
  private boolean isAnswering() {
    return (dohClient == null) ? isActive() : dohClient.isActive();
  }

  private void setResponding(boolean value) {
    if (dohClient != null) {
      dohClient.setActive(value);
    }
    else {
      setActive(value);
    }
  }

  private void sendBytes(byte[] buff) {
    if (dohClient != null) {
      dohClient.sendQuery(buff, buff.length);
    }
    else {
      sendChecked(buff);
    }
  }

  private void waitForResponse() {
    if (dohClient != null) {
      dohClient.suspend();
    }
    else {
      waitRemaining();
    }
  }

  private void startSending() {
    if (dohClient != null) {
      dohClient.close();
    }
    else {
      resetWaiter();
    }
  }

  private void finishSending() {
    if (dohClient != null) {
      dohClient.resume();
    }
    else {
      interruptWait();
    }
  }

  private void prepareConnection() {
    // Clears any earlier connection error. The length-prefixed path opens the connection only when
    // not already connected, copying timeout, host and port from the inherited settings; the other
    // paths just activate if inactive.
    connection.setError(null);
    if (dohEnabled) {
      if (!connection.isConnected()) {
        connection.setTimeout(getTimeout());
        connection.setRemoteHost(getRemoteHost());
        connection.setRemotePort(getRemotePort());
        connection.openConnection(true, true);
      }
    }
    else if (!isAnswering()) {
      setResponding(true);
    }
  }

  private void failQuery() {
    // Used for an empty host and after a blocking reply: deactivates the current path and calls
    // openConnection with false.
    setResponding(false);
    connection.openConnection(false, true);
  }

  private void query(String lpszHost) {
    synchronized (syncObject) {
      // Waits for a reply handler from an earlier query to finish, so clearResponse below cannot
      // wipe records still in use.
      while (responding) {
        waitForResponse();
      }

      clearResponse();

      hostName = StringUtil.normalize(lpszHost);

      // An empty normalized name ends the query through failQuery, with nothing sent and no event
      // fired.
      if (hostName.length() == 0) {
        failQuery();
        return;
      }

      // Checked after the empty-host test, so an empty host with no server returns quietly instead
      // of throwing.
      if (getServer().length() == 0) {
        throw new ProtocolException(224, "Could not determine DNS Server address. Please supply in DNSServer property.");
      }
      prepareConnection();

      int qtype = queryType;
      // Type 100 is never sent: the host is rewritten to its reverse lookup name and queried as
      // type 12, which typeName labels PTR.
      if (qtype == 100) {
        hostName = toReverseName(hostName);
        qtype = 12;
      }

      // Transport 3 always sends ID 0; the counter then continues from 1 after this query.
      if (transport == 3) {
        requestId = 0;
      }

      ByteBuilder packet = new ByteBuilder();

      // Header: the ID in two big-endian bytes, then a first flag byte holding only RD in its low
      // bit (0x0100 of the flags word), then QDCOUNT 1 and zero answer, authority and additional
      // counts, 12 bytes in all.
      packet.appendByte((byte) ((requestId & 0xFF00) >> 8));
      packet.appendByte((byte) (requestId & 0xFF));

      packet.appendByte((byte) (recursionDesired ? 1 : 0));
      packet.appendByte((byte) 0);
      // we only ever ask a single question at a time
      packet.appendByte((byte) 0);
      packet.appendByte((byte) 1);
      // we don't ask for any resources
      packet.appendByte((byte) 0);
      packet.appendByte((byte) 0);
      // no authority records
      packet.appendByte((byte) 0);
      packet.appendByte((byte) 0);
      // no additional records
      packet.appendByte((byte) 0);
      packet.appendByte((byte) 0);
      // we are supplying the question in here, and question is
      // name, then query type, then class, then end
      buffer:
      {
        byte[] buff = StringUtil.toBytes(hostName);

        // A non-ASCII name goes through java.net.IDN.toASCII only when idnEnabled is set;
        // otherwise its bytes go out unchanged.
        if (idnEnabled && !StringUtil.isAscii(hostName)) {
          buff = StringUtil.toBytes(java.net.IDN.toASCII(hostName));
        }

        int ofsStart = 0;
        int ofsDot;
        while (ofsStart < buff.length) {
          // name is tokenized on '.'
          for (ofsDot = ofsStart; ofsDot < buff.length && buff[ofsDot] != '.'; ofsDot++) ;
          packet.appendByte((byte) (ofsDot - ofsStart));
          packet.appendRange2(buff, ofsStart, ofsDot);
          ofsStart = (ofsDot < buff.length) ? ofsDot + 1 : ofsDot;
        }
      }
      // no more labels (end)
      packet.appendByte((byte) 0);

      // query type
      packet.appendByte((byte) 0);
      // Only the low eight bits of qtype are written; the high byte is always zero.
      packet.appendByte((byte) qtype);

      // we support internet class only
      packet.appendByte((byte) 0);
      packet.appendByte((byte) 1);
      // The packet already carries the old ID, so the increment serves the next query; masking
      // with 0x7FFF wraps 32767 to 0.
      requestId++;
      // limit request ids to 15 bits
      requestId &= 0x7FFF;

      // get ready for response
      startSending();
      // startSending and this call reset both waiters before sending, so the waits below start
      // fresh.
      connection.resetWaiter();
      sendQuery(packet.toArray());

      // wait for response to come back if synchronous.
      if (getTimeout() > 0) {
        // With a positive timeout the call blocks until dispatchData has set responseText and
        // finished the listener call; a timeout of 0 returns at once, and results arrive only
        // through the event.
        while (responseText.length() == 0 || responding) {
          waitForResponse();
        }
      }
    }
  }

  private void sendQuery(byte[] request) {
    // dohEnabled picks the length-prefixed sender; otherwise sendBytes chooses between dohClient
    // and the inherited send.
    if (dohEnabled) {
      requestSender.sendLengthPrefixed(request);
    }
    else {
      sendBytes(request);
    }
  }

  /**
   * Sends a DNS query to resolve the given host name.
   *
   * @see DnsClient
   */
  public void queryName(String lpszHost) throws ProtocolException {
    // Recomputed on each call: true only for connectionMode 2. Mode 0 starts false and may be
    // switched on by dispatchData.
    dohEnabled = false;
    if (connectionMode == 2) {
      dohEnabled = true;
    }

    query(lpszHost);
  }

  /**
   * Converts an address into the corresponding reverse lookup name.
   *
   * @see DnsClient
   */
  private String toReverseName(String ip) throws ProtocolException {
    // using octets ala 1.2.3.4
    StringTokenizer tok = new StringTokenizer(ip, ".");
    // IPv4 is tried first and needs at least four dot tokens, each passed through toOctetLabel and
    // prepended so they end in reverse order before in-addr.arpa. With fewer tokens nextToken
    // throws, leaving reverseName empty; tokens past the fourth are ignored.
    String reverseName = "";
    String reverseIP = "";

    try {
      for (int ctr = 0; ctr < 4; ctr++) {
        reverseIP = StringUtil.toOctetLabel(tok.nextToken()) + "." + reverseIP;
      }
      reverseName = reverseIP + "in-addr.arpa";
    }
    catch (Exception exc) { }

    if (reverseName.length() == 0) {
      // using ipv6
      String[] subStrings = StringUtil.split(ip, ":", true);
      reverseIP = "";
      // nonEmptyCount lets an empty middle group stand for all the groups that were left out.
      int nonEmptyCount = 0;
      try {
        for (int ctr = 0; ctr < subStrings.length; ctr++) {
          if (subStrings[ctr].length() > 0) {
            nonEmptyCount += 1;
          }
        }
        for (int ctr = 0; ctr < subStrings.length; ctr++) {
          String str = subStrings[ctr];
          // An empty string at either end, as from a leading or trailing ::, is skipped; one in
          // the middle expands to 8 - nonEmptyCount groups of four zero labels, so 3 written
          // groups give 5 groups, 20 zero labels.
          if (str.length() == 0) {
            if (ctr == 0 || ctr >= subStrings.length - 1) {
              continue;
            }
            for (int ctr2 = 0; ctr2 < 8 - nonEmptyCount; ctr2++) {
              reverseIP = "0.0.0.0." + reverseIP;
            }
          }
          else {
            // Pads short groups with leading zeros and then prepends each digit, so db8 places
            // 8.b.d.0 in front; the whole address comes out nibble-reversed.
            for (int ctr2 = 4 - str.length(); ctr2 > 0; ctr2--) {
              reverseIP = "0." + reverseIP;
            }
            for (int ctr2 = 0; ctr2 < str.length(); ctr2++) {
              reverseIP = str.charAt(ctr2) + "." + reverseIP;
            }
          }
        }
        reverseName = reverseIP + "ip6.arpa";
      }
      catch (Exception exc) { }
    }

    // Empty only when the IPv6 branch threw inside its try block, which gives error 225.
    if (reverseName.length() == 0) {
      throw new ProtocolException(225, "Could not parse address <" + ip + ">.");
    }

    return reverseName;
  }

  /**
   * A missing path counts as false; a present one must read exactly true.
   */
  private boolean readFlag(JsonWriter2 jsonLoader, String xpath) {
    if (jsonLoader.tryXPath(xpath)) {
      return jsonLoader.getText().equals("true");
    }
    else {
      return false;
    }
  }

  /**
   * Returns an empty JsonNode when the path is absent, so callers can count children without null
   * checks.
   */
  private JsonNode readSection(JsonWriter2 jsonLoader, String xpath) {
    if (jsonLoader.tryXPath(xpath)) {
      return jsonLoader.getDocumentInfo().resolveStep(new StringTokenizer(xpath, "/"), true, false);
    }
    return new JsonNode();
  }

  /**
   * Besides logging, this stores each JSON record in the list chosen by sectionName, and does so
   * even with logging off; any other section name stores nothing.
   */
  private void logSection(JsonNode answerNode, String sectionName) {
    if (answerNode.getChildCount() <= 0) {
      return;
    }

    log("\t" + sectionName + ":").log("\r\n");

    for (int ctr = 0; ctr < answerNode.getChildCount(); ctr++) {
      JsonNode record = answerNode.childAt(ctr);
      int ttl = (int) StringUtil.parseNumber(record.findChild("TTL").getValue());
      int type = (int) StringUtil.parseNumber(record.findChild("type").getValue());
      DnsRecord dnsRecord = new DnsRecord(StringUtil.trim(record.findChild("name").getValue(), new char[]{}), type, ttl, record.findChild("data").getValue());
      if (sectionName.equals("ANSWERS")) {
        answerSections[0].add(dnsRecord);
      }
      else if (sectionName.equals("AUTHORITY RECORDS")) {
        answerSections[1].add(dnsRecord);
      }
      else if (sectionName.equals("ADDITIONAL RECORDS")) {
        answerSections[2].add(dnsRecord);
      }

      if (protocolLogEnabled) {
        logRecord(dnsRecord);
      }
    }
  }

  //**************************************************************************
  // Response handling
  //**************************************************************************

  /**
   * Called when response data is available from the DNS server.
   *
   * @see DnsClient
   */
  @Override
  public void dispatchData(byte[] data, String source, int port) {
    // JSON replies are parsed only for transport 3 with dohMethod 2; every other combination falls
    // through to wire-format parsing.
    if (transport == 3 && dohMethod == 2) {
      String replyHostName = "";

      responseText = "";

      JsonWriter2 jsonLoader = new JsonWriter2(this, syncObject);
      jsonLoader.setInputText(StringUtil.bytesToString(data));
      jsonLoader.setBuildDom(true);
      jsonLoader.setStringProcessingOptions(1);

      jsonLoader.readInput();

      jsonLoader.setXPath("/json/Status");
      // A non-numeric Status makes Integer.parseInt throw NumberFormatException out of this
      // method.
      responseCode = Integer.parseInt(jsonLoader.getText());
      // Log a bit of the answer
      log("Go answer:").log("\r\n");
      log("\tHEADER:").log("\r\n");
      log("rcode = ").log(rcodeName(responseCode)).log("\r\n");
      log("\t\theader flags: ").log("response");
      if (readFlag(jsonLoader, "/json/AD")) {
        log(", answer was verified with DNSSEC");
      }
      if (readFlag(jsonLoader, "/json/TC")) {
        log(", response truncated");
      }
      if (readFlag(jsonLoader, "/json/RD")) {
        log(", recursion desired");
      }
      if (readFlag(jsonLoader, "/json/RA")) {
        log(", recursion available");
      }
      log(".").log("\r\n");

      JsonNode questions = readSection(jsonLoader, "/json/Question");
      JsonNode answers = readSection(jsonLoader, "/json/Answer");
      JsonNode additional = readSection(jsonLoader, "/json/Additional");
      JsonNode authority = readSection(jsonLoader, "/json/authority");

      log("\t\tquestions = ").log("" + questions.getChildCount());
      log(", answers = ").log("" + answers.getChildCount());
      log(", authority records = ").log("" + authority.getChildCount());
      log(", additional = ").log("" + additional.getChildCount());

      for (int ctr = 0; ctr < questions.getChildCount(); ctr++) {
        if (ctr == 0) {
          log("\tQUESTIONS:").log("\r\n");
        }
        JsonNode question = questions.childAt(ctr);
        // replyHostName ends as the last question's name, which is the host the event reports.
        replyHostName = StringUtil.trim(question.findChild("name").getValue(), new char[]{});
        log("\t\t").log(replyHostName).log(", type = ").log(question.findChild("type").getValue()).log("\r\n");
      }
      responseText = rcodeName(responseCode);

      // Code 100 replaces the server rcode when the reply has neither answer nor additional
      // entries.
      if ((answers.getChildCount() + additional.getChildCount()) == 0) {
        responseCode = 100;
        responseText = "No records were found.";
      }

      logSection(answers, "ANSWERS");
      logSection(authority, "AUTHORITY RECORDS");
      logSection(additional, "ADDITIONAL RECORDS");

      if (jsonLoader.tryXPath("/json/Comment")) {
        log("\tComment: " + jsonLoader.getText()).log("\r\n");
      }

      // responding brackets the listener call so a concurrent query() waits until it returns. This
      // branch returns before the try block, so none of its finally steps run.
      responding = true;

      fireResponse(requestId, replyHostName, responseCode, responseText, false);

      responding = false;

      return;
    }

    try {
      responseText = "";
      ByteBuilder name = new ByteBuilder();
      int ptr = 0;
      int id;
      int cp;
      int cc;

      // Under the 12-byte header nothing is parsed, but the finally block still runs.
      if (data.length < 12) {
        return;
      }

      // Log a bit of the answer
      log("Got answer:").log("\r\n");
      log("\tHEADER:").log("\r\n");

      // get request id
      // build 16 bit word to scan
      cp = (data[0] & 255) * 256;
      cp += data[1] & 255;
      id = cp;
      ptr += 2;
      // get flags
      cp = (data[2] & 255) * 256;
      cp += data[3] & 255;
      ptr += 2;
      // split
      int bAuthorative = (cp & 0x400) >> 10;
      responseCode = cp & 0xF;
      truncated = (cp & 0x200) == 0x200;
      // In mode 0 the truncation flag decides whether the finally block repeats the query over the
      // length-prefixed path.
      if (connectionMode == 0) {
        dohEnabled = truncated ? true : false;
      }
      log("\t\topcode = ").log(opcodeName((cp & 0x7800) >> 16));
      log("").log("" + id);
      log(", rcode = ").log(rcodeName(responseCode)).log("\r\n");
      log("\t\theader flags: ").log(describeFlags(cp)).log("\r\n");

      // num questions
      cp = (data[4] & 255) * 256;
      cp += data[5] & 255;
      int questionCount = cp;
      ptr += 2;
      // num answers
      cp = (data[6] & 255) * 256;
      cp += data[7] & 255;
      int answerCount = cp;
      ptr += 2;
      // num authority records
      cp = (data[8] & 255) * 256;
      cp += data[9] & 255;
      int authorityCount = cp;
      ptr += 2;
      // num additional records
      cp = data[10] & 255;
      cp = (cp * 256);
      cp += data[11] & 255;
      int additionalCount = cp;
      ptr += 2;

      log("\t\tquestions = ").log("" + questionCount);
      log(", answers = ").log("" + answerCount);
      log(", authority records = ").log("" + authorityCount);
      log(", additional = ").log("" + additionalCount).log("\r\n").log("\r\n");

      // keep the reply for reading compressed names
      replyBuffer.set(data, data.length);

      // questions section
      for (int ctr = 0; ctr < questionCount; ctr++) {
        int type;
        int qclass;

        // readName returns the offset after the name, following compression pointers through
        // replyBuffer; type and class take the next four bytes.
        ptr = readName(replyBuffer, ptr, name);
        type = (data[ptr++] & 255) * 256;
        type += data[ptr++] & 255;
        qclass = (data[ptr++] & 255) * 256;
        qclass += data[ptr++] & 255;
        if (ctr == 0) {
          log("\tQUESTIONS:").log("\r\n");
        }
        log("\t\t").log(name.toString()).log(", type = ").log(typeName(type));
        log(", class = ").log(className(qclass)).log("\r\n");
      }

      // loop through sections
      responseText = rcodeName(responseCode);
      int section = 0;
      // cp now holds answers plus authority; when both are zero the result is code 100 even if
      // additional records follow.
      cp = answerCount + authorityCount;
      if (cp == 0) {
        responseCode = 100;
        responseText = "No records were found.";
      }
      // At most 256 records are read, whatever the counts say.
      for (int ctr = 0; ctr < (cp + additionalCount) && ctr < 256; ctr++) {
        // read record
        ByteBuilder record = new ByteBuilder();
        int type;
        char qclass;
        long ttl;

        // After the name come type (2 bytes), class (2 bytes), TTL (4 bytes big-endian, kept in a
        // long) and RDLENGTH (2 bytes) into cc.
        ptr = readName(replyBuffer, ptr, record);
        type = (data[ptr++] & 255) * 256;
        type += data[ptr++] & 255;
        qclass = (char) data[ptr++];
        qclass = (char) data[ptr++];
        ttl = 0;
        ttl += (long) (data[ptr++] & 255) * 256 * 256 * 256;
        ttl += (long) (data[ptr++] & 255) * 256 * 256;
        ttl += (data[ptr++] & 255) * 256;
        ttl += data[ptr++] & 255;
        cc = (data[ptr++] & 255) * 256;
        cc = cc + (data[ptr++] & 255);

        // The section follows position: with counts 2, 1 and 3, records 0 to 1 go to answers, 2 to
        // authority and 3 to 5 to additional.
        if (ctr < answerCount) {
          section = 0;
        }
        else {
          if (ctr < cp) {
            section = 1;
          }
          else {
            if (ctr < cp + additionalCount) {
              section = 2;
            }
          }
        }

        // DnsRecord gets the whole reply plus the offset and length of the RDATA; ptr then skips
        // cc bytes to the next record.
        DnsRecord dnsRecord = new DnsRecord(data, ptr, cc, record.toString(), (int) ttl, type);
        answerSections[section].add(dnsRecord);

        ptr += cc;
      }

      // log response
      section = 0;
      while (section < 3 && protocolLogEnabled) {
        if (answerSections[section].size() > 0) {
          if (section == 0) {
            log("\tANSWERS:").log("\r\n");
          }
          else {
            if (section == 1) {
              log("\tAUTHORITY RECORDS:").log("\r\n");
            }
            else {
              if (section == 2) {
                log("\tADDITIONAL RECORDS:").log("\r\n");
              }
            }
          }
          for (int ctr3 = 0; ctr3 < answerSections[section].size(); ctr3++) {
            DnsRecord rec = (DnsRecord) answerSections[section].get(ctr3);
            logRecord(rec);
          }
        }
        section++;
      }
      responding = true;

      // The host reported is the last question name read, empty when there were no questions; the
      // AA bit becomes the authoritative flag.
      fireResponse(id, name.toString(), responseCode, responseText, bAuthorative != 0);
    }
    finally {
      // After a blocking query that produced a status, the active path is shut down; a
      // ProtocolException from that is ignored.
      if (timeoutValue > 0 && responseText.length() > 0) {
        try {
          failQuery();
        }
        catch (ProtocolException exc) { }
      }

      responding = false;

      // Mode 0 reruns the same host over the length-prefixed path when the reply was truncated;
      // errors from that rerun go to setError instead of out of this handler.
      if (connectionMode == 0 && dohEnabled) {
        try {
          query(hostName);
        }
        catch (ProtocolException exc) {
          setError(exc);
        }
      }
      // Wakes any thread in query() waiting for responseText to be set or for responding to clear.
      NetworkUtils.notifyAllWaiters(syncObject);
    }
  }

  /**
   * Reads a DNS name stored in the given data at the given offset.
   *
   * @see DnsClient
   */
  private int readName(ByteBuilder buffer, int offset, ByteBuilder name) {
    // Resets the output first so name holds only this name's labels.
    name.reset();
    return readNameLabels(buffer, offset, name);
  }

  private int readNameLabels(ByteBuilder buffer, int offset, ByteBuilder name) {
    int ptr = offset;
    int length = buffer.length();
    // next records the offset just past the first compression pointer; once set it is the return
    // value, since the bytes the pointer leads to lie elsewhere in the reply.
    int next = -1;
    int jumps = 0;

    byte[] data = buffer.toArray();

    while (true) {
      // An offset outside the reply ends the read, returning the saved position or the reply
      // length.
      if (ptr < 0 || ptr >= length) {
        return (next >= 0) ? next : length;
      }

      // end of string?
      if (data[ptr] == '\0') {
        return (next >= 0) ? next : ptr + 1;
      }

      // offset?
      if ((data[ptr] & 192) != 0) {
        if (next < 0) {
          next = ptr + 2;
        }
        // each pointer of a well-formed name is visited at most once
        if (ptr + 1 >= length || ++jumps > length / 2) {
          return next;
        }
        ptr = (data[ptr] & 63) * 256 + (data[ptr + 1] & 255);
        continue;
      }

      // read label
      if (name.length() > 0) {
        name.appendByte((byte) '.');
      }

      ptr++;
      // The length is 0 to 63 here because the pointer test failed, and it is clipped to the bytes
      // left so a short reply cannot be read past its end.
      int len = Math.min(data[ptr - 1], length - ptr);
      name.appendRange2(data, ptr, ptr + len);
      ptr += len;
    }
  }

  //**************************************************************************
  // Other methods
  //**************************************************************************

  /**
   * Fires the response event
   *
   * @see DnsClient
   */
  public void fireResponse(int requestId, String lpszHost, int rspCode, String rspText, boolean bAA) {
    if (listener5 != null) {
      listener5.fireResponse(requestId, lpszHost, rspCode, rspText, bAA);
    }
  }

  /**
   * Fires the error event.
   *
   * @see DnsClient
   */
  @Override
  public void onError(int error, String errorString) {
    if (listener5 != null) {
      listener5.fireError(error, errorString);
    }
  }

  /**
   * Processes a configuration property entry.
   *
   * @see MxResolver
   */
  @Override
  protected String processConfigProperty(ConfigEntry entry) throws ProtocolException {
    // Each entry given as a name alone reads the current value back and otherwise sets it; names
    // not matched here go to MxResolver.
    if (entry.matchesName("DNSProtocolLog")) {
      if (entry.isNameOnly()) {
        return protocolLog.toString();
      }
      protocolLogEnabled = entry.getBoolean();
    }
    else if (entry.matchesName("ConnectionMode")) {
      if (entry.isNameOnly()) {
        return "" + connectionMode;
      }
      connectionMode = entry.getInteger();
    }
    else if (entry.matchesName("DoHMethod")) {
      if (entry.isNameOnly()) {
        return "" + dohMethod;
      }
      dohMethod = entry.getInteger();
    }
    else if (entry.matchesName("ResponseTruncated") && entry.isNameOnly()) {
      return "" + truncated;
    }
    else if (entry.matchesName("")) {
      if (entry.isNameOnly()) {
        return "" + idnEnabled;
      }
      idnEnabled = entry.getBoolean();
    }
    else {
      return super.processConfigProperty(entry);
    }

    return "";
  }

  /**
   * Appends the text to the protocol log when logging is enabled.
   *
   * @see DnsClient
   */
  private DnsClient log(String lpszText) {
    // Callers build their text even when logging is off, and it is dropped here; returning this
    // lets calls chain.
    if (protocolLogEnabled) {
      protocolLog.append(lpszText);
    }

    return this;
  }

  /**
   * Logs the record in a human readable format
   *
   * @see DnsClient
   */
  private DnsClient logRecord(DnsRecord record) {
    log("\t->\t").log(record.getName()).log("\r\n");
    log("\t\ttype\t= ").log("" + record.getTypeName()).log("\r\n");
    log("").log("" + record.getTtl()).log("\r\n");
    for (int ctr = 0; ctr < record.getFieldCount(); ctr++) {
      // setFieldIndex moves the record's field cursor, so the name and value read next belong to
      // that field.
      record.setFieldIndex(ctr);
      log("\t\t").log(record.getFieldName()).log("\t= ");
      log(record.getFieldValue()).log("\r\n");
    }

    return this;
  }

  //**************************************************************************
  // Helper Methods
  //**************************************************************************

  /**
   * Returns a human readable state from the DNS flags.
   *
   * @see DnsClient
   */
  private static String describeFlags(int flags) {
    // Tests bits of the 16-bit flags word, so 0x8180 gives response, recursion desired, recursion
    // available.
    String flagsStr;

    // response? (QR bit set)
    if ((flags & 0x8000) != 0) {
      flagsStr = "response";
    }
    else {
      flagsStr = "query";
    }

    // autoritative?
    if ((flags & 0x400) != 0) {
      flagsStr += ", authoritative answer";
    }

    // response truncated?
    if ((flags & 0x200) != 0) {
      flagsStr += ", response truncated";
    }

    // recursion desired?
    if ((flags & 0x100) != 0) {
      flagsStr += ", recursion desired";
    }

    // recursion available?
    if ((flags & 0x80) != 0) {
      flagsStr += ", recursion available";
    }

    return flagsStr + '.';
  }

  /**
   * Gets the name of the specified opcode
   *
   * @see DnsClient
   */
  private static String opcodeName(int opcode) {
    // Opcodes above 2 read as UNKNOWN.
    switch (opcode) {
      case 0:
        return "QUERY";
      case 1:
        return "IQUERY";
      case 2:
        return "STATUS";
      default:
        return "UNKNOWN";
    }
  }

  /**
   * Gets the name of the specified rcode
   *
   * @see DnsClient
   */
  private static String rcodeName(int rcode) {
    // Covers rcodes 0 to 5; any other value reads as Unknown Error.
    switch (rcode) {
      case 0:
        return "No error";
      case 1:
        return "Format error";
      case 2:
        return "Server failure";
      case 3:
        return "Name error";
      case 4:
        return "Not implemented";
      case 5:
        return "Refused";
      default:
        return "Unknown Error";
    }
  }

  /**
   * Gets the type of the given record.
   *
   * @see DnsClient
   */
  private static String typeName(int type) {
    // Labels record types for the protocol log; unlisted numbers give UNKNOWN and 255 gives *.
    switch (type) {
      case 1:
        return "";
      case 2:
        return "";
      case 3:
        return "";
      case 4:
        return "";
      case 5:
        return "CNAME";
      case 6:
        return "";
      case 7:
        return "";
      case 8:
        return "";
      case 9:
        return "";
      case 10:
        return "NULL";
      case 11:
        return "";
      case 12:
        return "PTR";
      case 13:
        return "HINFO";
      case 14:
        return "MINFO";
      case 15:
        return "";
      case 16:
        return "TXT";
      case 17:
        return "";
      case 18:
        return "";
      case 19:
        return "";
      case 20:
        return "";
      case 21:
        return "";
      case 28:
        return "AAAA";
      case 33:
        return "";
      case 35:
        return "NAPTR";
      case 37:
        return "CERT";
      case 38:
        return "";
      case 39:
        return "DNAME";
      case 252:
        return "";
      case 253:
        return "MAILB";
      case 254:
        return "MAILA";
      case 255:
        return "*";
      default:
        return "UNKNOWN";
    }
  }

  /**
   * Gets the class of the record.
   *
   * @see DnsClient
   */
  private static String className(int cls) {
    // Labels query classes for the protocol log; unlisted numbers give UNKNOWN.
    switch (cls) {
      case 1:
        return "";
      case 2:
        return "";
      case 3:
        return "";
      case 4:
        return "";
      case 255:
        return "*";
      default:
        return "UNKNOWN";
    }
  }
}
