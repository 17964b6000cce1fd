package QuabeTix;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * SMTP client. Sends mail messages, writes messages to queue files and
 * sends the queued files of a directory.
 */
public class SmtpClient extends NetworkClient {
  protected static final byte[] serviceReadyCode = StringUtil.toBytes("220");
  protected static final byte[] okReplyCode = StringUtil.toBytes("250");
  protected static final byte[] startTlsCommand = StringUtil.toBytes("STARTTLS\r\n");

  private int action = 0;
  private int maxHeaderLength = 72;
  private boolean useEhlo = true;
  private boolean stopOnToErrors = true;
  private boolean stopOnCcErrors = true;
  private boolean stopOnBccErrors = false;
  private String from = "";
  private String replyTo = "";
  private String subject = "";
  private String otherHeaders = "";
  private String messageText = "";
  private String hello = "";
  private String queuedCommand = ""; // queued command to send
  private String authUser = "";
  private String authPassword = "";
  private String returnPath = "";
  private OutputStream dataOutput = null;
  private boolean keepQueue = false;
  private byte[] messageBytes = EMPTY_BYTES;

  private String returnReceiptTo = "";
  private String dispositionNotificationTo = "";
  private int priority = 0;
  private int importance = 0;
  private int sensitivity = 0;
  private TransferEventListener listener = null;

  private String date = "*";
  private String generatedDate = "";
  private String messageId = "*";
  private String generatedMessageId = "";
  private boolean allowEmptyTo = false;

  private Vector recipients = new Vector();
  private Vector headerList = new Vector();
  private String headerText = "";

  /** Determines if the header will be automatically folded. */
  private boolean foldHeaders = true;
  /** Determines whether a RSET is to be sent. */
  private boolean sendRset = true;
  /** The authorization identity for the mail delivery. */
  private String authorizationIdentity = "";
  /** Identifies the algorithm used to generate the default message id. */
  private String messageIdAlgorithm = "SHA1";
  /** The data of the latest transfer event. */
  protected byte[] transferBuffer = EMPTY_BYTES;

  public SmtpClient(Object target, Object syncObject) {
    super(target, syncObject);
    if (target instanceof TransferEventListener) {
      listener = (TransferEventListener)target;
    }
    initFields();
  }

  @Override
  public void reset() {
    initFields();
  }

  private void initFields() {
    action = 0;
    maxHeaderLength = 72;
    useEhlo = true;
    stopOnToErrors = true;
    stopOnCcErrors = true;
    stopOnBccErrors = false;
    from = "";
    replyTo = "";
    subject = "";
    otherHeaders = "";
    messageText = "";
    hello = "";
    queuedCommand = "";
    authUser = "";
    authPassword = "";
    returnPath = "";
    dataOutput = null;
    keepQueue = false;
    messageBytes = EMPTY_BYTES;
    returnReceiptTo = "";
    dispositionNotificationTo = "";
    priority = 0;
    importance = 0;
    sensitivity = 0;
    date = "*";
    generatedDate = "";
    messageId = "*";
    generatedMessageId = "";
    allowEmptyTo = false;
    recipients = new Vector();
    headerList = new Vector();
    headerText = "";
    foldHeaders = true;
    sendRset = true;
    authorizationIdentity = "";
    messageIdAlgorithm = "SHA1";
    setEol(CRLF_BYTES);
    try {
      setInBufferSize(4096);
      setRemotePort(25);
    }
    catch (ProtocolException ex) { }
    clearFields();

    mode = 25;
  }

  @Override
  public void setAuthMechanism(int num) throws ProtocolException {
    // Feature number 6 is always rejected in this edition.
    if (num == 6) {
      throw new ProtocolException(702, "This functionality is not available in the Java edition.");
    }
    super.setAuthMechanism(num);
  }

  @Override
  protected String processConfigProperty(ConfigEntry entry)
    throws ProtocolException {
    if (entry.matchesName("KeepQueue")) {
      if (entry.isNameOnly()) {
        return "" + keepQueue;
      }
      else {
        keepQueue = entry.getBoolean();
      }
    }
    else if (entry.matchesName("MaxHeaderLength")) {
      if (entry.isNameOnly()) {
        return "" + getMaxHeaderLength();
      }
      else {
        setMaxHeaderLength(entry.getInteger());
      }
    }
    else if (entry.matchesName("AllowEmptyTo")) {
      if (entry.isNameOnly()) {
        return "" + isAllowEmptyTo();
      }
      else {
        setAllowEmptyTo(entry.getBoolean());
      }
    }
    else if (entry.matchesName("Hello")) {
      if (entry.isNameOnly()) {
        return "" + getHello();
      }
      else {
        setHello(entry.getValue());
      }
    }
    else if (entry.matchesName("StopOnBccErrors")) {
      if (entry.isNameOnly()) {
        return "" + stopOnBccErrors;
      }
      else {
        stopOnBccErrors = entry.getBoolean();
      }
    }
    else if (entry.matchesName("StopOnToErrors")) {
      if (entry.isNameOnly()) {
        return "" + stopOnToErrors;
      }
      else {
        stopOnToErrors = entry.getBoolean();
      }
    }
    else if (entry.matchesName("StopOnCcErrors")) {
      if (entry.isNameOnly()) {
        return "" + stopOnCcErrors;
      }
      else {
        stopOnCcErrors = entry.getBoolean();
      }
    }
    else if (entry.matchesName("OtherHeaders")) {
      if (entry.isNameOnly()) {
        return getOtherHeaders();
      }
      else {
        setOtherHeaders(entry.getRawValue());
      }
    }
    else if (entry.matchesName("ReturnPath")) {
      if (entry.isNameOnly()) {
        return getReturnPath();
      }
      else {
        setReturnPath(entry.getRawValue());
      }
    }
    else if (entry.matchesName("FoldHeaders")) {
      if (entry.isNameOnly()) {
        return "" + foldHeaders;
      }
      else {
        foldHeaders = entry.getBoolean();
      }
    }
    else if (entry.matchesName("AuthorizationIdentity")) {
      if (entry.isNameOnly()) {
        return "" + authorizationIdentity;
      }
      else {
        authorizationIdentity = entry.getValue();
      }
    }
    else if (entry.matchesName("MessageIdAlgorithm")) {
      if (entry.isNameOnly()) {
        return messageIdAlgorithm;
      }
      else {
        messageIdAlgorithm = entry.getValue();
      }
    }
    else if (entry.matchesName("SendRSET")) {
      if (entry.isNameOnly()) {
        return "" + sendRset;
      }
      else {
        sendRset = entry.getBoolean();
      }
    }
    else if (entry.matchesName("MessageHeadersString") && entry.isNameOnly()) {
      return getMessageHeaders();
    }
    else if (entry.matchesName("TransferText") && entry.isNameOnly()) {
      return StringUtil.bytesToString(transferBuffer);
    }
    else {
      return super.processConfigProperty(entry);
    }
    return "";
  }

  /**
   * Start Session. Connects to the SMTP server, sends the greeting and
   * authenticates if configured.
   */
  public void connect() throws ProtocolException {
    performAction(1);
  }

  /**
   * Close the connection to the SMTP server.
   * @exception ProtocolException An exception is thrown if this method is called while
   * another action is in progress.
   */
  @Override
  public void disconnect() throws ProtocolException {
    performAction(2);
  }

  /**
   * Expand the mailing list. This method sends an EXPN command for the given
   * mailing-list name; each returned address is reported as an expand event.
   * @param mailingList the mailing-list name to expand.
   */
  public void expand(String mailingList) throws ProtocolException    {
    // Any previous recipients are discarded; the list name becomes the only To recipient.
    recipients.clear();
    recipients.add(new EmailAddress("", mailingList, "", 0));
    performAction(5);
  }

  /**
   * Send the files queued in a directory. Each file is deleted after it
   * is sent, unless KeepQueue is turned on.
   *
   * @param directoryPath the path to a directory containing
   * email files queued for delivery.
   */
  public void sendQueueDirectory(String directoryPath) throws ProtocolException {
    File dir = new File(directoryPath);
    directoryPath = dir.getAbsolutePath();
    if (!dir.exists()) {
      throw new ProtocolException(202, "Could not find QueueDir \"" + directoryPath + "\".");
    }

    String[] files = dir.list(new QueuedFileFilter());
    // An empty directory returns without connecting.
    if (files.length == 0) {
      return;
    }
    try {
      connectAndLogin();

      // One connection carries every file. The first file that fails stops the loop, and the
      // finally block always disconnects and then raises any pending error.
      for (int i = 0; i < files.length; i++) {
        sendQueuedFile(directoryPath, files[i]);
      }
    }
    finally {
      quit();
      throwPendingError();
    }
  }

  /**
   * Sends one queue file. The file is renamed to .sending before it is read. On any failure it is
   * moved to .failed; on success it is deleted, or renamed to .sent when KeepQueue is on.
   */
  private void sendQueuedFile(String dir, String file) throws ProtocolException {
    resetWaiter();
    if (!dir.endsWith(File.separator)) {
      dir = dir + File.separator;
    }
    String path = dir + file;
    // The base is the full path without its extension. For example, "/q/m1.queued" gives "/q/m1",
    // which the .sending, .failed and .sent names are built on.
    String base = path.substring(0, path.lastIndexOf("."));
    RandomAccessFile input = null;
    File newFile = new File(path);
    File sending = null;
    try {
      if (!newFile.renameTo(new File(base + ".sending"))) {
        throw new ProtocolException(306, "Could not create file \""
                           + base + ".sending\".");
      }

      sending = new File(base + ".sending");
      input = new RandomAccessFile(sending.getAbsolutePath(), "r");

      // Queue files never contain RSET (it is not written when dataOutput is set), so it is sent
      // here, before each file's envelope.
      if (sendRset) {
        sendCommand("RSET");
      }
      String data;
      // The file layout matches what queueFile() writes: envelope command lines up to and
      // including DATA, then the raw message data. Each envelope line is sent and its reply
      // checked.
      while ( (data = input.readLine()).length() > 0) { //read until blank
        sendCommand(data);
        if (data.equals("DATA")) {
          break;
        }
      }

      // The output buffer size is used when set; otherwise the chunk size is 64 KiB.
      int bufsize = 65536;
      if (getOutBufferSize() != 0) {
        bufsize = getOutBufferSize();
      }
      byte[] buffer = new byte[bufsize];

      onProgress(0);

      int charcount = 0;
      // The rest of the file already holds the dot-stuffed message, its closing CRLF and the "."
      // line, so it is streamed unchanged.
      while ( (charcount = input.read(buffer, 0, buffer.length)) > 0) {
        sendSegmentedRange(buffer, 0, charcount, 2);
      }
      onLength(0);

      // Waits for the server's reply to the final "." line streamed from the file.
      sendCommand(null);
    }
    catch (Throwable ex) {
      if (input != null) {
        try {
          input.close();
        }
        catch (IOException ex1) {}
      }
      // the file is still at its original path if it could not be renamed to .sending
      File failed = sending != null ? sending : newFile;
      if (!failed.renameTo(new File(base + ".failed"))) {
        throw new ProtocolException(306, "Could not create file \"" + base + ".failed\".");
      }
      // I/O failures are reported as a read error. Any other throwable, including protocol errors,
      // propagates unchanged.
      if (ex instanceof IOException) {
        throw new ProtocolException(305, "Could not read file.");
      }
      throw rethrow(ex);
    }
    try {
      input.close();
    }
    catch (IOException ex1) {}
    if (keepQueue) {
      if (!sending.renameTo(new File(base + ".sent"))) {
        throw new ProtocolException(306, "Could not create file \"" + base + ".sent\".");
      }
    }
    else {
      if (!sending.delete()) {
        throw new ProtocolException(304, "Could not delete file \"" + base + ".sending\".");
      }
    }
  }

  /**
   * Queue the message for delivery. The current message is written to a file
   * created for the given path, which is then renamed with the extension .queued.
   * To send the messages, call {@link #sendQueueDirectory sendQueueDirectory()}
   *
   * @param messageSource the path used to create the queue file.
   * @return the path of the message file.
   */
  public String queueFile(String messageSource) throws ProtocolException {
    File file = networkFactory.getFileByName(messageSource);
    messageSource = file.getAbsolutePath();
    try {
      openOutputFile(messageSource);
      // With dataOutput open, sendMail() writes the envelope and message to the file instead of
      // the network, producing the format that sendQueuedFile() reads.
      sendMail();
    }
    finally {
      // The file is closed even if writing failed, so no handle stays open and a later send goes
      // to the network again.
      closeDataOutput();
    }

    // The extension of the given path is replaced with .queued. If that name cannot be taken,
    // "_0", "_1", ... is appended to the base, up to 10000 tries. For example, "m.tmp" becomes
    // "m.queued", then "m_0.queued".
    int dot = messageSource.lastIndexOf(".");
    String baseName = dot == -1 ? messageSource : messageSource.substring(0, dot);
    String newFileName = baseName;
    String queuedPath = file.getAbsolutePath();
    int count = 0;
    while (true) {
      if (file.renameTo(new File(newFileName + ".queued"))) {
        queuedPath = new File(newFileName + ".queued").getAbsolutePath();
        break;
      }
      else if (count < 10000) {
        newFileName = baseName;
        newFileName = newFileName + "_" + count;
        count++;
      }
      else {
        break;
      }
    }
    return queuedPath;
  }

  /**
   * Reset the message fields.
   */
  public void resetHeaders() throws ProtocolException {
     performAction(4);
   }

  /**
   * Send the mail message using MAIL FROM. Connects first unless the message
   * is being written to a queue file.
   */
  public void sendMail() throws ProtocolException {
    performAction(3);
  }

  /** Send the mail message using SAML FROM. */
  public void sendToTerminalAndEmail() throws ProtocolException {
    performAction(7);
  }

  /** Send the mail message using SEND FROM. */
  public void sendToTerminalOnly() throws ProtocolException {
    performAction(9);
  }

  /** Send the mail message using SOML FROM. */
  public void sendSoml() throws ProtocolException {
    performAction(8);
  }

  /**
   * Verify an address. This method sends a VRFY command for the address and
   * stores the server's reply as the only recipient.
   * @param address the email address to verify.
   */
  public void verify(String address) throws ProtocolException {
    recipients.clear();
    recipients.add(new EmailAddress("", address, "", 0));
    performAction(6);
  }

  public void setMessageStream(InputStream value) throws ProtocolException {
    setInputStream(value);
    if (inputStream != null) {
      // A stream source clears the file path, so only one body source is read.
      filePath = "";    //mutually exclusive
    }
  }

  /**
   * Send a line to the server and report the reply without checking it.
   * The CRLF is added by this method.
   */
  private void sendUncheckedCommand(String value) throws ProtocolException {
    onStatus(0, value);
    sendCommand(value, "\r\n");
    onStatus(1, response);
  }

  /**
   * Send a command to the server and wait for the reply.
   * @param command the command to send.
   */
  void sendCommand(String command) throws ProtocolException {
    writeCommand(command, null);
  }

  /**
   * If output is non-null, the command line is written to that stream (a queue file) and no reply
   * is read. A null command sends nothing through sendLine and only waits for a reply, for example
   * the greeting or the reply after a streamed message.
   */
  void writeCommand(String command, OutputStream output) throws ProtocolException  {
    if (command != null) {
      onStatus(0, command);
    }
    if (output != null) {
      try {
        byte[] cmdbytes = StringUtil.toBytes(command + "\r\n");
        output.write(cmdbytes);
      }
      catch (IOException ex) {
        throw new ProtocolException(304, ex.getMessage());
      }
    }
    else {
      sendCommand(command, "\r\n");
      boolean throwNow = false;
      do {
        onStatus(1, response);

        int length = response.length();
        if (length <= 0) {
          throwNow = true;
        }
        else {
          // Reply classes: 1xx is preliminary and reading goes on; 2xx ends the command unless it
          // is a "-" continuation line; 3xx (such as the DATA or AUTH prompts) returns so the
          // caller can send the next part; anything else, or an empty reply, throws.
          switch (response.charAt(0)) {
            case '1':
              // preliminary reply, keep reading
              break;
            case '2':
              if (length > 3) {
                // Every 2xx line of the EXPN reply, including continuation lines, reports the text
                // after the four-character code prefix. For example, "250-list@x" reports
                // "list@x". The greeting, HELO and QUIT replies of the same action are not reported.
                if (this.action == 5 && command != null && command.startsWith("EXPN ")) {
                  notifyExpand(response.substring(4));
                }
                // multi-line reply continues
                if (response.charAt(3) == '-') {
                  break;
                }
              }
              return;
            case '3':
              return;
            default:
              throwNow = true;
          }
        }
        if (throwNow) {
          throw new ProtocolException(161, "SMTP protocol error. " + response + ".");
        }
        // Only preliminary and continuation lines reach this point; the next line is read and
        // checked the same way.
        awaitResponse();
      }
      while (true);
    }
  }

  /**
   Send the HELO and optionally EHLO commands.
   @param hello the client identifier to use.
   */
  private void sendHello(String hello) throws ProtocolException {
    if (!useEhlo) {
      sendCommand("HELO " + hello);
      return;
    }
    try {
      sendCommand("EHLO " + hello);
    } catch (Exception e) {
      sendCommand("HELO " + hello);
    }
  }

  /**
   * Extracts the address to use in SMTP protocol commands.
   * If this is a qualified address extract the address contained between <>.
   * @param address email address.
   */
  private String extractAddress(String address) {
    int start = address.indexOf('<') + 1;
    int end = address.indexOf('>');
    if (end == -1) {
      end = address.length();
    }
    return address.substring(start, end - start > 256 ? start + 256 : end);
  }

  /**
   * Split a header block into a Vector of headers.
   * @param headers the header block.
   * @return the parsed headers.
   */
  private Vector parseList(String headers) {
    Vector ret = new Vector();
    MimeHeaders.parseInto(ret, headers);
    return ret;
  }

  /**
   * Get the mail headers, built from the current properties.
   *
   * @return a Vector object containing all of the headers and their values.
   */
  public Vector getHeaders() {
    buildHeaders(false);
    return headerList;
  }

  /**
   * Get the message headers as a String.
   *
   * @return The available Message Headers.
   */
  public String getMessageHeaders() {
    buildHeaders(false);
    return headerText;
  }

  /**
   * Prepare a logical header line, folding and encoding as needed.
   * @param name the header name including separator such as "Subject: ".
   * @param value the header value.
   * @param body true to encode the value, false to only fold the line.
   * @return the resulting header String.
   */
  private String formatHeader(String name, String value, boolean body) {
    // With folding off, the limit is effectively unbounded, so header lines are never wrapped.
    int max = foldHeaders ? maxHeaderLength : Integer.MAX_VALUE;
    if (body) {
      return charsetConverter.encodeWithCharset(name, value, max);
    } else {
      return charsetConverter.encode(name + value, max);
    }
  }

  /** Generates a message id with the configured algorithm. */
  private String generateMessageId() {
    int algo;
    // "md5" and "sha256" are matched case-insensitively. Any other name, including the default
    // "SHA1", uses the same algorithm as SHA1.
    if (StringUtil.equalsIgnoreCase("md5", messageIdAlgorithm))
      algo = 6;
    else if (StringUtil.equalsIgnoreCase("sha256", messageIdAlgorithm))
      algo = 15;
    else
      algo = 7;
    String id = IdUtil.generateId(this, algo);

    // The id gets an @ suffix derived from the current From value if it lacks one.
    id = IdUtil.ensureAtSuffix(id, from);

    return "<" + id + ">";
  }

  /**
   * Build the message headers from the component's properties.
   * @param allowGen whether a date and message id may be generated.
   */
  public void buildHeaders(boolean allowGen) {
    //initial skip to CRLF (indicates exact header section)
    if (getOtherHeaders().startsWith("\r\n")) {
      headerText = getOtherHeaders().substring(2);
      headerList = parseList(headerText);
      return;
    }
    StringBuffer sb = new StringBuffer();

    String to = getTo();
    if (to.length() > 0) {
      sb.append(formatHeader("To: ", to, true) + "\r\n");
    }
    if (from.length() > 0) {
      sb.append(formatHeader("From: ", from, true) + "\r\n");
    }

    if (charsetConverter.getCharset().length() > 0) {
      //check for supplied content-type header
      int ctypenum = getOtherHeaders().toLowerCase().indexOf("content-type:");
      // A default Content-Type is added only when OtherHeaders has no "content-type:" at the start
      // of a line. For example, in "X-A: 1\r\nContent-Type: x" the match is at 8 and the CRLF at
      // 6, and 6 + 2 = 8, so the default is not added.
      if (ctypenum == -1 || ( (ctypenum > 0) && (getOtherHeaders().lastIndexOf("\r\n", ctypenum) + 2 !=
              ctypenum))) {
        sb.append(formatHeader("Content-Type: ",
                               "text/plain; charset=" + charsetConverter.getCharset(), false) + "\r\n");
      }
    }

    if (subject.length() > 0) {
      sb.append(formatHeader("Subject: ", subject, true) + "\r\n");
    }
    if (replyTo.length() > 0) {
      sb.append(formatHeader("Reply-To: ", replyTo, true) + "\r\n");
    }

    String dateHdr = "";
    // A "*" date means generate one. Until a send has generated it, no Date header appears.
    if (date.equals("*")) {
      if (allowGen) {
        generatedDate = DateTime.formatRfc();
      }
      if (generatedDate.length() > 0) {
        dateHdr = generatedDate;
      }
    }
    else {
      dateHdr = date;
    }
    if (dateHdr.length() > 0) {
      sb.append(formatHeader("Date: ", dateHdr, false) + "\r\n");
    }

    String msgIdHdr = "";
    // Message-Id follows the same "*" rule as Date.
    if (messageId.equals("*")) {
      if (allowGen) {
        generatedMessageId = generateMessageId();
      }
      if (generatedMessageId.length() > 0) {
        msgIdHdr = generatedMessageId;
      }
    }
    else {
      msgIdHdr = messageId;
    }
    if (msgIdHdr.length() > 0) {
      sb.append(formatHeader("Message-Id: ", msgIdHdr, false) + "\r\n");
    }

    String ccs = getCc();
    if (ccs.length() > 0) {
      sb.append(formatHeader("Cc: ", ccs, true) + "\r\n");
    }
    if (returnReceiptTo.length() > 0) {
      sb.append("Return-Receipt-To: " + returnReceiptTo + "\r\n");
    }
    if (dispositionNotificationTo.length() > 0) {
      sb.append("Disposition-Notification-To: " + dispositionNotificationTo + "\r\n");
    }
    // Priority 0 or any value outside 1–3 adds no header. The same holds for importance and
    // sensitivity.
    switch (priority) {
      case 2:
        sb.append("Priority: Urgent\r\n");
        break;
      case 1:
        sb.append("Priority: Normal\r\n");
        break;
      case 3:
        sb.append("Priority: Non-Urgent\r\n");
        break;
    }
    switch (importance) {
      case 2:
        sb.append("Importance: Normal\r\n");
        break;
      case 1:
        sb.append("Importance: High\r\n");
        break;
      case 3:
        sb.append("Importance: Low\r\n");
        break;
    }
    switch (sensitivity) {
      case 1:
        sb.append("Sensitivity: Personal\r\n");
        break;
      case 2:
        sb.append("Sensitivity: Private\r\n");
        break;
      case 3:
        sb.append("Sensitivity: Company-Confidential\r\n");
        break;
    }
    // OtherHeaders are appended last, as given, with no folding or encoding.
    if (getOtherHeaders().length() > 0) {
      sb.append(getOtherHeaders());
    }

    headerText = sb.toString();

    headerList = parseList(headerText);
  }

  private void sendEnvelope(String verb) throws ProtocolException {
    if (this.from.length() == 0) {
      throw new ProtocolException(164, "Please specify a sender (From).");
    }
    boolean hasRecipient = false;
    for (int i = 0; i < recipients.size(); i++) {
      // The recipient type matches the stop flags below: 0 To, 1 Cc, 2 Bcc.
      // Only a To recipient satisfies this check unless AllowEmptyTo is on.
      if (getRecipient(i).getRecipientType() == 0) {
        hasRecipient = true;
        break;
      }
    }
    if (!hasRecipient && !allowEmptyTo) {
      throw new ProtocolException(165, "Please specify a recepient (To).");
    }
    //reset
    if (dataOutput == null && sendRset) {
      sendCommand("RSET");
    }
    // The Return-Path, when set, is used as the envelope sender in place of From.
    String purpose = extractAddress(returnPath.length() > 0 ? returnPath : from);
    String command = verb + " FROM:<" + purpose + ">";
    this.writeCommand(command, dataOutput);
    //recipients
    for (int i = 0; i < recipients.size(); i++) {
      EmailAddress addr = getRecipient(i);
      String emailAddress = addr.getAddress();
      // Recipients with an empty address are skipped without a command.
      if (emailAddress.length() != 0) {
        try {
          // Non-empty options are appended after the address as extra RCPT parameters.
          String args = addr.getOptions().length() > 0 ? " " + addr.getOptions() : "";
          writeCommand("RCPT TO:<" + emailAddress + ">" + args, dataOutput);
        }
        catch (ProtocolException ex) {
          // A rejected recipient throws only when the stop flag for its kind is on. Otherwise the
          // error is recorded and the remaining recipients are still sent. By default Bcc
          // rejections are tolerated.
          if ( (addr.getRecipientType() != 0 || stopOnToErrors) &&
              (addr.getRecipientType() != 1 || stopOnCcErrors) &&
              (addr.getRecipientType() != 2 || stopOnBccErrors)) {
            throw ex;
          }
          this.setErrorFrom(ex);
        }
      }
    }

    //data segment
    writeCommand("DATA", dataOutput);
    // The headers and a blank line separating them from the body.
    writeTextTo(this.getMessageHeaders() + "\r\n", dataOutput);

    byte[] bytes = getMessageBytes();
    long sourceLen = getSourceLength();
    // The progress total covers the in-memory body plus the file source. If both are empty, no
    // transfer events fire.
    if ( (bytes.length + sourceLen) != 0) {
      // Tell the number of raw text bytes which need to be read
      streams[0].total = (bytes.length + sourceLen);
      offset = 0;

      onProgress(0);
      ByteBuilder input = new ByteBuilder().set(bytes);
      // The in-memory body is dot-stuffed so that no body line can end the DATA section early.
      writeBytesTo(MimeEncoding.dotStuff(input).toArray(), 2, dataOutput);
      if (sourceLen != 0) {
        readSourceTo(filePath, 2, 1, false, dataOutput);
      }
      onLength(0);
    }
    // The closing CRLF ensures the "." terminator starts its own line.
    writeTextTo("\r\n", dataOutput);
    writeCommand(".", dataOutput);
  }

  private void sendMessage(int action) throws ProtocolException {
    // Passing true generates a fresh Date and Message-Id for each send when they are "*".
    // getHeaders() and getMessageHeaders() only reuse the last generated ones.
    buildHeaders(true);
    switch (action) {
      case 3:
        sendEnvelope("MAIL");
        break;
      case 9:
        sendEnvelope("SEND");
        break;
      case 8:
        sendEnvelope("SOML");
        break;
      case 7:
        sendEnvelope("SAML");
        break;
    }
  }

  private void sendExpn() throws ProtocolException {
    // EXPN uses the single To recipient that expand() stored.
    sendCommand(charsetConverter.encodeWithCharset("EXPN ", getTo(), maxHeaderLength));
  }

  private void sendVrfy() throws ProtocolException {
    // After VRFY the server's reply line replaces the recipient list, so getTo() returns it.
    sendCommand(charsetConverter.encodeWithCharset("VRFY ", getTo(), maxHeaderLength));
    recipients.clear();
    recipients.add(new EmailAddress("", response, "", 0));
  }

  /**
   * Clears the message fields only. Auth credentials, host, port, hello and the behavior flags are
   * kept.
   */
  protected void clearFields() {
    generatedMessageId = "";
    generatedDate = "";

    returnPath = "";
    returnReceiptTo = "";
    dispositionNotificationTo = "";
    filePath = "";
    messageText = "";
    messageBytes = EMPTY_BYTES;
    otherHeaders = "";

    subject = "";
    replyTo = "";
    from = "";
    messageId = "*";
    date = "*";

    priority = 0;
    importance = 0;
    sensitivity = 0;

    recipients.clear();
  }

  @Override
  void updateSslAuthMode() {
    sslAuthMode = 3;
  }

  private void connectAndLogin() throws ProtocolException {
    if (!isConnected()) {
      // choose the local host name to specify in the HELO command
      String lHost = hello;
      if (lHost.length() == 0) {
        lHost = NetworkUtils.getLocalHostName();
      }
      onStatus(2, "Connecting to mail server.");
      finishSend();
      try {
        boolean commandSent = false;
        int sslMode = getSslMode();
        if (sslMode == 0) {
          // SslMode 0 means automatic. Ports 25 and 587 use STARTTLS (mode 2); every other port
          // starts TLS right after connecting (mode 1).
          if (getRemotePort() == 25 || getRemotePort() == 587) {
            sslMode = 2;
          }
          else {
            sslMode = 1;
          }
        }

        switch (sslMode) {
          case 1:
            startSslDefault();
            break;
          case 2:
            // STARTTLS order: read the greeting, say hello, ask for STARTTLS, then negotiate TLS.
            // The hello after the switch is sent again, because SMTP drops what was learned from
            // the earlier EHLO once TLS starts.
            sendCommand(null);
            sendHello(lHost);
            sendCommand("STARTTLS");
            startSslDefault();
            commandSent = true;
        }

        // In the STARTTLS path the greeting was already read, so reading it again here would wait
        // for a reply that never comes.
        if (!commandSent) {
          sendCommand(null);
        }
        sendHello(lHost);

        MultiFormatCodec codec = new MultiFormatCodec(null, syncObject);
        codec.setFormat(1);
        // Base64 output must have no line breaks, so each encoded credential goes out as a single
        // command line.
        codec.setBase64LineBreak(false);

        //auth
        switch (lineLength) {
          case 0:
            if (authUser.length() > 0 && authPassword.length() > 0) {
              sendCommand("AUTH LOGIN");
              codec.setEncodeBuffer(StringUtil.toBytes(authUser));
              codec.process(2);
              sendCommand(StringUtil.bytesToString(codec.getDecodeBuffer()));

              codec.setEncodeBuffer(StringUtil.toBytes(authPassword));
              codec.process(2);
              sendCommand(StringUtil.bytesToString(codec.getDecodeBuffer()));
            }
            break;
          case 4: //[uname]0x00[password]
            PlainAuth plainAuth = new PlainAuth();
            plainAuth.setIndex(1);
            String entry = "AUTH PLAIN " + plainAuth.buildResponse(authUser, authPassword, authorizationIdentity);
            sendCommand(entry);
            break;
          case 1:
            // The CRAM-MD5 challenge is the reply text after the first space. For example, "334
            // PDEy..." yields "PDEy...".
            sendCommand("AUTH CRAM-MD5");
            byte[] md5response = cramMd5Response(StringUtil.toBytes(
                response.substring(response.indexOf(" ") + 1)),
                                                 authUser, authPassword);
            sendCommand(StringUtil.bytesToString(md5response));
            break;

          case 2:
            sendCommand("AUTH NTLM " + buildNtlmAuthHeader("NTLM", authUser, authPassword, this.getRemoteHost(), ""));
            // The second NTLM step uses the server's 334 reply text from the space onward as the
            // challenge.
            sendCommand(buildNtlmAuthHeader("NTLM", authUser, authPassword, this.getRemoteHost(), response.substring(response.indexOf(" "))));
            break;

          case 6:
            String spn = getKerberosSpn();
            // If no Kerberos SPN is configured, it defaults to "SMTP/" plus the remote host name.
            if (spn == null || spn.length() == 0)
              spn = "SMTP/" + this.getRemoteHost();
            sendCommand("AUTH GSSAPI "
                        + buildNtlmAuthHeader("Kerberos", authUser, authPassword, spn, ""));
            sendCommand(buildDigestSignature(
                response.substring(response.indexOf(" ") + 1), authUser));
            break;

          case 7:
            XOAuth2Auth xoAuth2Auth = new XOAuth2Auth();
            xoAuth2Auth.setIndex(1);
            String xoAuth2Entry = "AUTH XOAUTH2 " + xoAuth2Auth.buildResponse(authUser, authPassword, authorizationIdentity);
            sendCommand(xoAuth2Entry);
            // A 334 reply to XOAUTH2 carries a base64 error description. An empty line is sent to
            // close the exchange before the error is raised.
            if (response.startsWith("334 ")) {
              String errorMessage = StringUtil.bytesToString(StringUtil.decodeBase64(response.substring(4).trim()));
              sendUncheckedCommand("\r\n");
              throw new ProtocolException(161, "SMTP protocol error.  Invalid SASL XOAUTH2 credentials. " + errorMessage + ".");
            }
            break;
        }
      } catch (ProtocolException e) {
        quit();
        throw e;
      }
    }
  }

  private void quit() {
    if (isConnected()) {
      try {
        onStatus(2, "Forcing disconnection from SMTP server.");
        sendCommand("QUIT");
      }
      catch (Exception ex) {}

      try {
        // The socket is closed even if QUIT failed or got an error reply.
        doConnect(false);
      }
      catch (Exception ex) {}
    }
  }

  @Override
  void resetWaiter() {
    super.resetWaiter();
  }

  /** Connects (action 1) or disconnects (action 2). */
  public void setConnected(boolean connected) throws ProtocolException {
    performAction(connected ? 1 : 2);
  }

  /** Determines whether the component is currently executing a method. */
  public boolean isIdle() {
    return (action == 0);
  }

  /**
   * Runs one numbered action at a time: 1 connect, 2 disconnect, 3/7/8/9 send with
   * MAIL/SAML/SOML/SEND, 4 reset fields, 5 EXPN, 6 VRFY, 10 raw command. Passing 0 does not start
   * anything; it interrupts the current wait instead.
   */
  protected void performAction(int nextAction) throws ProtocolException {
    boolean stayConnected = false;
    if (nextAction == 0) {
      interruptWait();
      return;
    }
    // The busy check and the claim of the action happen under one lock, so two threads cannot both
    // pass the check and run actions together.
    synchronized (syncObject) {
      if (action != 0) {
        throw new ProtocolException(166, "Busy performing current action.");
      }
      resetWaiter();
      action = nextAction;
    }

    // The connection stays open only if it was already open or the action is connect (1).
    // Otherwise the action opens its own connection and closes it afterwards, so a single
    // sendMail() call leaves nothing connected.
    stayConnected = (isConnected() || nextAction == 1);
    try {
      switch (nextAction) {
        case 1:
          connectAndLogin();
          break;
        case 3:
        case 7:
        case 8:
        case 9:
          // With a queue file open, the envelope is written to the file and no server connection
          // is made.
          if (dataOutput == null) {
            connectAndLogin();
          }
          sendMessage(nextAction);
          break;
        case 2:
          quit();
          break;
        case 6:
          connectAndLogin();
          sendVrfy();
          break;
        case 5:
          connectAndLogin();
          sendExpn();
          break;
        case 10:
          connectAndLogin();
          if (queuedCommand.length() > 0) {
            sendCommand(queuedCommand);
          }
          break;
        case 4:
          clearFields();
          break;
      }
    }
    finally {
      // The error is captured before the forced disconnect, so this throw reports what happened
      // during the action. Anything set while disconnecting is left to throwPendingError().
      ProtocolException err = error;
      if (!stayConnected) {
        quit();
      }
      synchronized (syncObject) {
        if (err != null) {
          try {
            // For error code 201 the connection is also closed before the error is rethrown.
            if (err.getErrorCode() == 201) {
              doConnect(false);
            }
            throw err;
          }
          finally {
            // The action is cleared in a finally block, so the component becomes idle again even
            // though the captured error is thrown here.
            action = 0;
          }
        }
        else {
          action = 0;
        }
      }
      throwPendingError();
    }
  }

  /**
  Returns the message recipient at the given index.
  @param index the recipient index.
  @return the recipient.
  */
  public EmailAddress getRecipient(int index) throws ProtocolException {
    ensureRecipient(index);
    return (EmailAddress) recipients.elementAt(index);
  }

  void ensureRecipient(int index) throws ProtocolException {
    if ( (index < 0) || index >= recipients.size()) {
      throw new ProtocolException(202,
                                    "Invalid MessageRecipientIndex");
    }
    // An empty slot is filled with a blank address, so callers never receive null.
    if (recipients.elementAt(index) == null) {
      recipients.setElementAt(new EmailAddress(), index);
    }
  }

  /**
   * The message recipients.
   * @return A Vector of email addresses.
   */
  public Vector getRecipients() {
    return recipients;
  }

  /**
   The username to use for authentication.
   @param value The new value for authUser.
   */
  public void setAuthUser(String value) {
    if (value == null) {
      value = "";
    }
    authUser = value;
  }

  /**
   @return The username to use for authentication.
   */
  public String getAuthUser() {
    return authUser;
  }

  /**
   The password to use for authentication.
   @param value The new value for authPassword.
   */
  public void setAuthPassword(String value) {
    if (value == null) {
      value = "";
    }
    authPassword = value;
  }

  /**
   @return The password to use for authentication.
   */
  public String getAuthPassword() {
    return authPassword;
  }

  /**
   The location to which the component should connect.
   @return The value for Host.
   */
  public String getHost() {
    return getRemoteHost();
  }

  public void setHost(String value) throws ProtocolException {
    try {
      setRemoteHost(value);
    }
    catch (ProtocolException ex) {
      throw ex;
    }
  }

  /**
   The port on which the server is located.
   @return The port on which the server is located.
   */
  public int getPort() {
    return getRemotePort();
  }

  public void setPort(int value) throws ProtocolException {
    setRemotePort(value);
  }

  /**
   The sender's address.
   This property is set to a blank String ("") by default.
   @return The sender's address.
   */
  public String getFrom() {
    return from;
  }

  public void setFrom(String value) {
    if (value == null) {
      value = "";
    }
    from = value;
  }

  /**
   Recipient(s) of the message.
   @param value The new value for To.
   */
  public void setTo(String value) {
    if (value == null) {
      value = "";
    }
    AddressParser.parseAddresses(recipients, value, 0);
  }

  /**
   @return Recipient(s) of the message.
   */
  public String getTo() {
    return AddressParser.joinAddresses(recipients, 0);
  }

  /**
   Recipient(s) of the message receiving a copy of the message.
   @param value The new value for Cc.
   */
  public void setCc(String value) {
    if (value == null) {
      value = "";
    }
    AddressParser.parseAddresses(recipients, value, 1);
  }

  /**
   @return Recipient(s) of the message receiving a copy of the message.
   */
  public String getCc() {
    return AddressParser.joinAddresses(recipients, 1);
  }

  /**
  Recipient(s) of the message receiving a blind copy of the message.
    @param value The new value for Bcc.
  */
  public void setBcc(String value) {
    if (value == null) {
      value = "";
    }
    AddressParser.parseAddresses(recipients, value, 2);
  }

  /**
  Recipient(s) of the message receiving a blind copy of the message.
 @return the Bcc recipients.
  */
  public String getBcc() {
    return AddressParser.joinAddresses(recipients, 2);
  }

  /**
   * @return the return path to use in place of the From address
   */
  public String getReturnPath() {
    return returnPath;
  }

  /**
   * Set the email address to use in place of the From address
   * @param addr the return path
   */
  public void setReturnPath(String addr) {
    addr = StringUtil.normalize(addr);
    returnPath = addr;
  }

  /**
  ReplyTo -  the e-mail address that replies should be sent to.
  This property is set to a blank String ("") by default.
   @return The ReplyTo of the e-mail.
  */
  public String getReplyTo() {
    return replyTo;
  }

  public void setReplyTo(String value) {
    if (value == null) {
      value = "";
    }
    replyTo = value;
  }

  /**
   * The date of this message.  If a custom date is set use it.
   * If no custom date is set, and a date was automatically generated, use that date.
   * @return the date of this message
   */
  public String getDate() {
    // A generated date is returned only while the stored value is "*"; an explicit date always
    // wins.
    return (date.equals("*") && generatedDate.length() > 0) ? generatedDate : date;
  }

  /**
   * Sets the date of this message.  Set "*" to default to current date/time.
   * @param date1 the date for the message header
   */
  public void setDate(String date1) {
    date = date1;
  }

  /**
  subject - String containing subject of message to be sent.
  This property is set to a blank String ("") by default.
   @return the subject of the message.
  */
  public String getSubject() {
    return subject;
  }

  public void setSubject(String value) {
    if (value == null) {
      value = "";
    }
    subject = value;
  }

  /**
   Other headers to include in the message. These will be added to the end of the headers in the message.
   @return Other headers to include in the message.
   */
  public String getOtherHeaders() {
    return otherHeaders;
  }

  public final void setOtherHeaders(String value) {
    applyOtherHeaders(value);
  }

  protected void applyOtherHeaders(String value) {
    otherHeaders = normalizeHeaderBlock(value);
  }

  /**
   * The bytes of the message.
   * @return the bytes of the message.
   */
  public  byte[] getMessageBytes() {
    // A null value means setMessage() was called, so the text is encoded on the next read. If
    // encoding fails, the body is empty.
    if (this.messageBytes == null) {
      try {
        this.messageBytes = charsetConverter.encodeBytes(this.messageText);
      }
      catch (ProtocolException e) {
        this.messageBytes = EMPTY_BYTES;
      }
    }
    return messageBytes;
  }

  public void setMessageBytes(byte[] value) {
    this.messageBytes = value;
  }

  /**
   The message text, decoded from the message bytes when they are set.
   @return The message text.
   */
  public String getMessageText() {
    // Bytes take precedence over the text. If the charset cannot decode them, the default
    // conversion is used.
    if (this.messageBytes != null) {
      try {
        return StringUtil.decodeCharset(this.messageBytes, charsetConverter.getCharset());
      }
      catch (ProtocolException e) {
        return StringUtil.bytesToString(this.messageBytes);
      }
    }
    else {
      return messageText;
    }
  }

  public void setMessage(String value) throws ProtocolException {
    this.messageText = (value != null ? value : "");
    // Clearing the bytes makes getMessageBytes() derive them from this text.
    this.messageBytes = null;
  }

  public String getHello() {
    return hello;
  }

  /**
   * Set the host identifier to use in commands like HELO and EHLO
   * @param hello the host identifier
   */
  public void setHello(String hello) {
    this.hello = (hello != null ? hello : "");
  }

   /**
   * Whether a message may be sent without To recipients.
   */
  public boolean isAllowEmptyTo() {
    return allowEmptyTo;
  }

  public void setAllowEmptyTo(boolean set) {
    allowEmptyTo = set;
  }

  public int getMaxHeaderLength() {
    return maxHeaderLength;
  }

  /**
   * Set the maximum header line length used when folding headers.
   * Negative values are stored as zero. Default is 72.
   *
   * @param maxHeaderLength - max length of header lines
   */
  public void setMaxHeaderLength(int maxHeaderLength) {
    // Zero or negative values are stored as 0.
    this.maxHeaderLength = maxHeaderLength <= 0 ? 0 : maxHeaderLength;
  }

  /**
   * Connect if needed and send a raw command to the server, waiting for the result.
   * Command does not end with CRLF.
   * @param verb the command to send.
   */
  public void sendRawCommand(String verb) throws ProtocolException {
    // A null command is stored as an empty string, and an empty command connects without sending
    // anything.
    queuedCommand = verb == null ? "":verb;
    performAction(10);
  }

  public boolean isUseEhlo() {
    return useEhlo;
  }

  public void setUseEhlo(boolean set) {
    useEhlo = set;
  }

  private void openOutputFile(String outPath) throws ProtocolException {
    synchronized (syncObject) {
      try {
        closeDataOutput();
        dataOutput = new BufferedOutputStream(new FileOutputStream(outPath));
      }
      catch (IOException ex) {
        throw new ProtocolException(303, ex.getMessage());
      }
    }
  }

  private void closeDataOutput() {
    synchronized (syncObject) {
      if (dataOutput != null) {
        try {
          dataOutput.close();
        }
        catch (IOException ex) {}
        finally {
          dataOutput = null;
        }
      }
    }
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public int getPriority() {
    return priority;
  }

  public void setSensitivity(int sensitivity) {
    this.sensitivity = sensitivity;
  }

  public int getSensitivity() {
    return sensitivity;
  }

  public String getReturnReceiptTo() {
    return returnReceiptTo;
  }

  /**
   * Return-Receipt-To header for message.
   * This property specifies the address to send a return receipt to.
   */
  public void setReturnReceiptTo(String value) throws ProtocolException {
    value = StringUtil.normalize(value);
    returnReceiptTo = value;
  }

  /**
   Importance of the message.
   Valid values are: 0 (None - default), 1 (High), 2 (Normal), 3 (Low)
  */
  public int getImportance() {
    return importance;
  }

  public void setImportance(int importance) throws ProtocolException {
    this.importance = importance;
  }

  /**
   * The Message id of this email.
   * @return the message-id of this email.
   */
  public String getMessageId() {
    String msgId = ( (messageId.equals("*") && generatedMessageId.length() > 0) ?
                    generatedMessageId : messageId);
    return msgId;
  }

  /**
   * Set the Message ID of this email. Surrounding angle brackets are trimmed and added back.
   * @param messageId1 - the id of the message
   */
  public void setMessageId(String messageId1) throws ProtocolException {
    String messageId = messageId1;
    // Null, empty and "*" are stored as given; "*" requests a generated id at send time. Other
    // values have all leading "<" and trailing ">" stripped, get an @ suffix based on the current
    // From, and are wrapped again. For example, "<<abc>" becomes "<abc@...>".
    if ( (messageId != null) && (messageId.length() > 0) && (!messageId.equals("*"))) {
      //trim any brackets
      int start = 0;
      int end = messageId.length();
      while (start < messageId.length() &&
             messageId.charAt(start) == '<') {
        start++;
      }
      while (end > start &&
             messageId.charAt(end - 1) == '>') {
        end--;
      }

      messageId = IdUtil.ensureAtSuffix(messageId.substring(start, end), from);

      messageId = "<" + messageId + ">";
    }
    this.messageId = messageId;
  }

  public String getDispositionNotificationTo() {
    return dispositionNotificationTo;
  }

  /**
   * Disposition-Notification-To for message.
   * Specifies the address to send a read receipt.
   */
  public void setDispositionNotificationTo(String value) throws ProtocolException {
    value = StringUtil.normalize(value);
    dispositionNotificationTo = value;
  }

  @Override
  public void fireConnectionStatusEvent(String hostname, int port, String ip, String date1) {
    if (listener != null) {
      listener.fireConnectionStatus(hostname, port, ip);
    }
  }

  @Override
  public void fireConnectedEvent(int action, String hash) {
    // A non-zero action means the connect or disconnect failed. The failure is recorded as an
    // error rather than thrown here.
    if (action == 0) {
      onStatus(2, "Connected.");
    }
    else {
      setErrorFrom(new ProtocolException(162, "Error communicating with server."));
    }
  }

  @Override
  public void fireDisconnectedEvent(int action, String hash) {
    if (action == 0) {
      onStatus(2, "Disconnected.");
    }
    else {
      setErrorFrom(new ProtocolException(162, "Error communicating with server."));
    }
  }

  @Override
  public void onProgress(int startIndex) {
    if (listener != null) {
      listener.fireStartTransfer(startIndex);
    }
  }

  @Override
  public void onChunk(int total, long current, byte[] eventData) {
    transferBuffer = eventData;
    if (listener != null) {
      // streams is indexed by the value passed as total.
      listener.fireTransfer(total, current, streams[total].computePercent(current));
    }
  }

  @Override
  public void onLength(int total) {
    if (listener != null) {
      listener.fireEndTransfer(total);
    }
  }

  @Override
  public void onError(int errorCode, String errorText) {
    if (listener != null) {
      listener.fireError(errorCode, errorText);
    }
  }

  @Override
  public void onStatus(int dir, String status) {
    if (listener != null) {
      listener.firePITrail(dir, status);
    }
  }

  public void notifyExpand(String mailingListName) {
    if (listener != null) {
      listener.fireExpand(mailingListName);
    }
  }

  /** Throws the given throwable without wrapping it. */
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
    // The unchecked cast lets a checked throwable leave a method that does not declare it, without
    // wrapping it.
    throw (E) thrown;
  }
}
