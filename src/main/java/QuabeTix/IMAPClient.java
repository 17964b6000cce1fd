/*
 * Implements an IMAP client on top of NetworkClient. Each public operation maps to a numeric
 * action code, and runActionWithArg turns that code into one or more tagged commands. While an
 * action runs, state holds its code, so sendTagged can send each untagged server line to the
 * parser for that action. The parsers fill per-message fields (envelope, flags, body structure,
 * headers, body bytes) and the messageInfos, messageParts and mailboxes lists, and report them to
 * the MailEventListener when one was given as event target. awaitResponse joins IMAP literals into
 * one response string, while body fetches stream literal lines to a file, a stream or bodyBuffer.
 * Only one action runs at a time; IDLE uses states 52, 53 and 55, which fireDataInEvent partly
 * handles.
 */
package QuabeTix;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The fields below hold both settings that the actions read and the results of the latest parse.
 * resetImapFields clears most of them, and resetMessageInfo also clears the per-message ones
 * before each parsed FETCH line.
 */
public class IMAPClient extends NetworkClient {
  /**
   * Tag of the last command sent. sendTagged increments it before use, so the first command after
   * a reset carries tag 1. readTaggedResponse and startIdle compare server replies against this
   * value.
   */
  private int commandCounter = 0;
  private String aclUser = "";
  private String aclRights = "";
  /**
   * Code of the action now running, or 0 when none is. runActionWithArg refuses a new action
   * unless this is 0 or 52, and its finally block sets it back to 0. Only startIdle sets 53 and
   * only endIdle sets 55.
   */
  private int state = 0;
  /**
   * Marks a sub-command inside an action so sendTagged treats its untagged lines differently. It
   * is 29 while a search fetches each hit and 30 while sortMessages sends SORT. It is set back to
   * 0 when each action starts and ends.
   */
  private int pendingCommand = 0;

  /**
   * Raw command text sent by action 28. sendCommand fills it, and a bare IDLE here selects action
   * 52 instead.
   */
  private String idleCommand = "";
  private String mailboxName = "Inbox";
  private String selectedFlags = "";
  private int existsCount = 0;
  private int recentCount = 0;
  private String uidValidity = "";
  /**
   * The untagged SEARCH or SORT line kept during a search, read afterwards to walk the hits. It is
   * null after a reset until the search action sets it to an empty string.
   */
  private String lastResponse = null;
  private boolean mailboxSelected = false;

  private String renameTo = "";
  private boolean overwriteFiles = false;

  private String contentEncoding = "";
  private String charset = "";
  private String contentType = "";
  private String uid = "";
  private String internalDate = "";
  private String envelopeDate = "";
  private String messageFlags = "";
  private String subject = "";
  private String replyToAddress = "";
  private String fromAddress = "";
  private Vector<HeaderField> headerList = new Vector<HeaderField>();
  private String messageId = "";
  private String inReplyTo = "";
  private String senderAddress = "";

  private String gmailMsgId = "";
  private String threadId = "";
  private String labels = "";

  private String messageSet = "";
  private long rfc822Size = 0L;
  /**
   * rfc822SizeCopy is set together with rfc822Size by the parsers. resetMessageInfo does not clear
   * it, and the MessageSizeLong config entry reads and writes it.
   */
  private long rfc822SizeCopy = 0L;

  private String mimeHeaders = "";
  private String searchCriteria = "";
  private String sortCriteria = "";
  private String capabilities = "";
  private String fetchOption = "(FLAGS INTERNALDATE RFC822.SIZE ENVELOPE BODYSTRUCTURE)";
  private int headerLimit = -1;
  private boolean headerStringFolded = false;
  private boolean autoDecodeHeaders = true;
  private boolean autoDecodeText = false;
  private boolean decodeMime = false;
  private long partStart = 0L;
  private long partEnd = 0L;
  private String partId = "";
  private String partCharset = "";
  private String contentTransferEncoding = "";
  /**
   * Holds a charset name, not body text. parseFetchItems stores the charset of the fetched body
   * here so getMessageBody can decode bodyBuffer with it. Empty means the converter's own charset
   * is used.
   */
  private String bodyText = "";
  /**
   * Raw body bytes collected when no file or stream target is set. writePart appends decoded lines
   * here, and setMessageBody and setMessage replace the contents.
   */
  private ByteBuilder bodyBuffer = new ByteBuilder();

  private boolean includeHeaders = false;
  private boolean fetchTextAndHeaders = false;
  private boolean sendIdCommand = false;

  private String profile = "";

  private String gmailRawQuery = "";
  private String gmailMessageIdFilter = "";
  private String gmailThreadIdFilter = "";
  private String gmailLabelsFilter = "";
  private String gmailMessageId = "";
  private String gmailThreadId = "";
  private String gmailLabels = "";
  protected String storeItem = "";
  protected String storeItemValue = "";
  private String appendDateTime = "";
  private boolean useAttachmentName = false;

  private boolean uidMode = false;
  private boolean alwaysReturnUids = false;
  private boolean peekMode = false;
  private String userName = "";
  private String password = "";
  private String authorizationId = "";

  private String idleTag = "";
  private boolean idleEnabled = false;
  private boolean wasConnected = false;
  private boolean fetchingInfo = false;
  private boolean ignoreEmptyHeaders = false;
  private String fetchResponse = "";

  private boolean fetchAfterSearch = false;

  private String[] charsetAliases = null; // alternate charset names that map to valid charset names

  private MailEventListener listener = null;

  /**
   * For these three limits, -1 stores every entry, 0 stores none and a positive value caps the
   * list size. The listener events fire whether or not an entry is stored.
   */
  private int partLimit = -1;
  private int messageInfoLimit = -1;
  private int mailboxLimit = -1;

  private Vector<EmailAddress> addresses = new Vector<EmailAddress>();
  private Vector<MessagePart2> messageParts = new Vector<MessagePart2>();
  private Vector<RemoteFileInfo> messageInfos = new Vector<RemoteFileInfo>();
  private Vector<MailboxEntry> mailboxes = new Vector<MailboxEntry>();

  private boolean utf7Enabled = true;
  /** Bytes of a literal still to be read; reading pauses when it reaches zero (0: no limit). */
  private long rangeLimit = 0L;
  /**
   * Codec used for modified UTF-7 mailbox names and, through decodeContent, for quoted-printable
   * bodies. resetImapFields replaces it and switches modified UTF-7 on.
   */
  private MultiFormatCodec utf7Codec = new MultiFormatCodec(null, new Object());

  /**
   * Creates an instance of the class with default parameters.
   */
  public IMAPClient(Object eventTarget, Object transceiverType) {
    super(eventTarget, transceiverType);
    // The listener is kept only when the event target implements MailEventListener. Otherwise
    // every fire method below finds it null and does nothing.
    if (eventTarget instanceof MailEventListener) {
      listener = (MailEventListener) eventTarget;
    }
    // Defaults are applied after the base constructor, so the port, the CRLF line delimiter and
    // the codec setup below override what the base set.
    resetImapFields();
  }

  @Override
  public void reset() {
    // Reset uses the same routine as the constructor, so a reset client has the same IMAP defaults
    // as a new one.
    resetImapFields();
  }

  /**
   * Returns the IMAP fields to their defaults and replaces the lists with new vectors, so vectors
   * handed out earlier keep their old contents. profile, the Gmail filter fields, charsetAliases,
   * idleTag, wasConnected and the listener keep their values.
   */
  private void resetImapFields() {
    aclUser = "";
    aclRights = "";
    state = 0;
    pendingCommand = 0;
    idleCommand = "";
    mailboxName = "Inbox";
    selectedFlags = "";
    contentEncoding = "";
    charset = "";
    contentType = "";
    existsCount = 0;
    envelopeDate = "";
    internalDate = "";
    messageFlags = "";
    fromAddress = "";
    headerLimit = -1;
    headerList = new Vector<HeaderField>();
    uid = "";
    inReplyTo = "";
    messageId = "";
    replyToAddress = "";
    senderAddress = "";
    messageSet = "";
    gmailMsgId = "";
    threadId = "";
    labels = "";
    rfc822Size = 0L;
    rfc822SizeCopy = 0L;
    subject = "";
    bodyBuffer = new ByteBuilder();
    bodyText = "";
    renameTo = "";
    partId = "";
    password = "";
    recentCount = 0;
    mimeHeaders = "";
    searchCriteria = "";
    sortCriteria = "";
    capabilities = "";
    fetchResponse = "";
    fetchOption = "(FLAGS INTERNALDATE RFC822.SIZE ENVELOPE BODYSTRUCTURE)";
    idleEnabled = false;
    uidMode = false;
    peekMode = false;
    userName = "";
    lastResponse = null;
    mailboxSelected = false;
    overwriteFiles = false;
    headerStringFolded = false;
    fetchingInfo = false;
    partStart = 0L;
    partEnd = 0L;
    ignoreEmptyHeaders = false;
    decodeMime = false;
    autoDecodeText = false;
    autoDecodeHeaders = true;
    alwaysReturnUids = false;
    uidValidity = "";
    fetchAfterSearch = false;
    authorizationId = "";
    contentTransferEncoding = "";
    partCharset = "";
    commandCounter = 0;
    partLimit = -1;
    messageInfoLimit = -1;
    mailboxLimit = -1;
    addresses = new Vector<EmailAddress>();
    messageParts = new Vector<MessagePart2>();
    messageInfos = new Vector<RemoteFileInfo>();
    mailboxes = new Vector<MailboxEntry>();
    utf7Enabled = true;
    utf7Codec = new MultiFormatCodec(null, new Object());
    appendDateTime = "";
    useAttachmentName = false;
    storeItem = "";
    storeItemValue = "";
    includeHeaders = false;
    fetchTextAndHeaders = false;
    sendIdCommand = false;

    // Commands and response lines use CRLF as the line delimiter. awaitResponse clears the
    // delimiter only while it reads a literal.
    setEol(CRLF_BYTES);
    utf7Codec.setUseModifiedUtf7(true);

    try {
      // 143 is the standard IMAP port. With SSL mode 0, the connect action negotiates STARTTLS
      // only on this port. A failure to set the port is ignored here.
      setRemotePort(143);
    } catch (ProtocolException e) {}
    this.mode = 143;
  }

  @Override
  public void setEventTargets(Object eventTarget) {
    // The listener is replaced only when the new target implements MailEventListener, so a target
    // that does not implement it leaves the old listener in place.
    if (eventTarget instanceof MailEventListener) {
      listener = (MailEventListener) eventTarget;
    }
    super.setEventTargets(eventTarget);
  }

  @Override
  public void setAuthMechanism(int minJdk) throws ProtocolException {
    // Only mechanism 6 is refused here; every other value goes on to the base class.
    if (minJdk == 6)
      throw new ProtocolException(702, "This functionality is not available in the Java edition.");
    super.setAuthMechanism(minJdk);
  }

  @Override
  public void setCharsetMode(int charsetMode) {
    super.setCharsetMode(charsetMode);
    // Mode 0 clears the converter charset, so decodeBytes falls back to plain byte-to-string
    // conversion and getMessageBody uses the converter's default. Mode 1 selects ISO-2022-JP.
    // Other modes leave the converter as the base class set it.
    if (charsetMode == 0)
      charsetConverter.setCharset((String) null);
    else if (charsetMode == 1)
      charsetConverter.setCharset("ISO-2022-JP");
  }

  @Override
  protected String processConfigProperty(ConfigEntry entry) throws ProtocolException {
    if (entry.matchesName("AlwaysReturnUIDs")) {
      if (entry.isNameOnly())
        return "" + alwaysReturnUids;
      else
        alwaysReturnUids = entry.getBoolean();
    } else if (entry.matchesName("PrivateSimpleSearch")) {
      // Reading this entry runs a search with the current criteria in list-only mode and returns
      // the hit numbers as text.
      if (entry.isNameOnly())
        return searchFirstResult();
    } else if (entry.matchesName("FetchOption")) {
      if (entry.isNameOnly())
        return fetchOption;
      else
        fetchOption = entry.getValue();
    } else if (entry.matchesName("EnableIMAPIDLE")) {
      if (entry.isNameOnly())
        return "" + idleEnabled;
      else
        idleEnabled = entry.getBoolean();
    } else if (entry.matchesName("MessagePartLimit")) {
      if (entry.isNameOnly())
        return "" + partLimit;
      else
        partLimit = entry.getInteger();
    } else if (entry.matchesName("MessageInfoLimit")) {
      if (entry.isNameOnly())
        return "" + messageInfoLimit;
      else
        messageInfoLimit = entry.getInteger();
    } else if (entry.matchesName("MailboxLimit")) {
      if (entry.isNameOnly())
        return "" + mailboxLimit;
      else
        mailboxLimit = entry.getInteger();
    } else if (entry.matchesName("HeaderLimit")) {
      if (entry.isNameOnly())
        return "" + headerLimit;
      else
        headerLimit = entry.getInteger();
    } else if (entry.matchesName("IgnoreEmptyHeaderFields")) {
      if (entry.isNameOnly())
        return "" + ignoreEmptyHeaders;
      else
        ignoreEmptyHeaders = entry.getBoolean();
    } else if (entry.matchesName("AuthorizationIdentity")) {
      if (entry.isNameOnly())
        return "" + authorizationId;
      else
        authorizationId = entry.getValue();
    } else if (entry.matchesName("AutoDecodeText")) {
      if (entry.isNameOnly())
        return "" + autoDecodeText;
      else
        autoDecodeText = entry.getBoolean();
    } else if (entry.matchesName("AutoDecodeHeaders")) {
      if (entry.isNameOnly())
        return "" + isAutoDecodeHeaders();
      else
        setAutoDecodeHeaders(entry.getBoolean());
    } else if (entry.matchesName("FetchAfterSearch")) {
      // The stored flag is the inverse of the setting. A setting of true stores false, which makes
      // the search action fetch information for every hit; a setting of false makes it only record
      // the hit numbers.
      if (entry.isNameOnly())
        return "" + !fetchAfterSearch;
      else
        fetchAfterSearch = !entry.getBoolean();
    } else if (entry.matchesName("MessageSizeLong")) {
      if (entry.isNameOnly())
        return "" + rfc822SizeCopy;
      else
        rfc822SizeCopy = entry.getLong();
    } else if (entry.matchesName("FetchMessageMIMEPartHeaders")) {
      if (entry.isNameOnly())
        return "";
      else {
        // Writing this entry fetches the MIME headers of the given part id and returns the raw
        // header block that the fetch collected.
        fetchPartHeaders(entry.getRawValue());
        return mimeHeaders;
      }
    } else if (entry.matchesName("UTF7MailboxNames")) {
      if (entry.isNameOnly())
        return "" + utf7Enabled;
      else
        utf7Enabled = entry.getBoolean();
    } else if (entry.matchesName("AppendToMailboxDateTime")) {
      if (entry.isNameOnly())
        return appendDateTime;
      else
        appendDateTime = entry.getValue();
    } else if (entry.matchesName("UseAttachmentNameParam")) {
      if (entry.isNameOnly())
        return "" + useAttachmentName;
      else
        useAttachmentName = entry.getBoolean();
    } else if (entry.matchesName("AuthMechanism")) {
      if (entry.isNameOnly())
        return "" + getAuthMechanism();
      else
        setAuthMechanism(entry.getInteger());
    } else if (entry.matchesName("IncludeHeaders")) {
      if (entry.isNameOnly())
        return "" + includeHeaders;
      else
        includeHeaders = entry.getBoolean();
    } else if (entry.matchesName("FetchTextAndHeaders")) {
      if (entry.isNameOnly())
        return "" + fetchTextAndHeaders;
      else
        fetchTextAndHeaders = entry.getBoolean();
    } else if (entry.matchesName("SendIDCommand")) {
      if (entry.isNameOnly())
        return "" + sendIdCommand;
      else
        sendIdCommand = entry.getBoolean();
    } else if (entry.matchesName("CharsetAlias")) {
      if (entry.isNameOnly())
        return getCharsetAliases();
      else
        setCharsetAliases(entry.getValue());
    } else if (entry.matchesName("FetchMessageInfoResp")) {
      if (entry.isNameOnly())
        return getFetchResponse();
      else
        setFetchInfo(entry.getValue());
    } else if (entry.matchesName("MessageHeadersStringFolded")) {
      if (entry.isNameOnly())
        return headerStringFolded ? "True" : "False";
      else
        headerStringFolded = entry.getBoolean();
    } else if (entry.matchesName("IsIDLING") && entry.isNameOnly()) {
      // IDLE counts as active while connected and in state 53 (started by startIdle) or 52 (IDLE
      // sent through sendCommand).
      if (isConnected() && (state == 52 || state == 53)) {
        return "True";
      } else {
        return "False";
      }
    } else if (entry.matchesName("Profile")) {
      if (entry.isNameOnly())
        return this.profile;
      else
        setProfile(entry.getRawValue());
    } else if (entry.matchesName("GmailMessageLabels")) {
      if (entry.isNameOnly())
        return this.gmailLabels;
      else
        this.gmailLabels = entry.getRawValue();
    } else if (entry.matchesName("GmailMessageId")) {
      if (entry.isNameOnly())
        return this.gmailMessageId;
      else
        this.gmailMessageId = entry.getRawValue();
    } else if (entry.matchesName("GmailMessageThreadId")) {
      if (entry.isNameOnly())
        return this.gmailThreadId;
      else
        this.gmailThreadId = entry.getRawValue();
    } else if (entry.matchesName("GmailSearchCriteriaString")) {
      if (entry.isNameOnly())
        return this.gmailRawQuery;
      else
        this.gmailRawQuery = entry.getRawValue();
    } else if (entry.matchesName("GmailSearchCriteriaId")) {
      if (entry.isNameOnly())
        return this.gmailMessageIdFilter;
      else
        this.gmailMessageIdFilter = entry.getRawValue();
    } else if (entry.matchesName("GmailSearchCriteriaThreadId")) {
      if (entry.isNameOnly())
        return this.gmailThreadIdFilter;
      else
        this.gmailThreadIdFilter = entry.getRawValue();
    } else if (entry.matchesName("GmailSearchCriteriaLabels")) {
      if (entry.isNameOnly())
        return this.gmailLabelsFilter;
      else
        this.gmailLabelsFilter = entry.getRawValue();
    } else if (entry.matchesName("GmailResetMessageLabels") && entry.isNameOnly()) {
      // The three label entries below trigger STORE actions on MessageSet rather than storing a
      // value. Only the add entry takes the labels from the entry; the other two use
      // GmailMessageLabels.
      resetGmailLabels();
    } else if (entry.matchesName("GmailAddMessageLabels") && !entry.isNameOnly()) {
      addGmailLabels(entry.getRawValue());
    } else if (entry.matchesName("GmailUnsetMessageLabels") && entry.isNameOnly()) {
      unsetGmailLabels();
    } else if (entry.matchesName("GmailId") && entry.isNameOnly()) {
      return messageInfos.get(entry.getIndex()).getGmailMessageId();
    } else if (entry.matchesName("GmailLabels") && entry.isNameOnly()) {
      return messageInfos.get(entry.getIndex()).getGmailThreadId();
    } else if (entry.matchesName("GmailThreadId") && entry.isNameOnly()) {
      return messageInfos.get(entry.getIndex()).getGmailLabels();
    } else
      return super.processConfigProperty(entry);

    return "";
  }

  /**
   * Selects the mailbox and puts the IMAP server into IDLE mode.
   * 
   * @throws ProtocolException
   */
  public void startIdle() throws ProtocolException {
    // IDLE can only start when no action is running, because it keeps the client in state 53 until
    // stopped.
    if (state != 0) {
      throw new ProtocolException(312, "Busy performing current action.");
    }
    // wasConnected is true when no connection existed before this call. The finally block below
    // and endIdle then close the connection only when IDLE was the reason it was opened.
    wasConnected = !isConnected();
    try {
      // hasCapability may run the CAPABILITY action, which also connects first when needed.
      if (!hasCapability("IDLE")) {
        throw new ProtocolException(311, "The IMAP server does not support IDLE.");
      }
      // The select action runs first so IDLE watches MailboxName; it connects if the capability
      // check did not.
      doAction(4);
      // IDLE is written without waiting for a reply. The continuation and later untagged notices
      // arrive through fireDataInEvent while the state is 53.
      sendTagged("IDLE", null, null, null, false);
      setReadEnabled(true);
      state = 53;
      // The tag is read after sendTagged incremented commandCounter, so it is the IDLE command's
      // own tag. In state 55, fireDataInEvent looks for the completion line that starts with this
      // tag.
      idleTag = String.valueOf(commandCounter);
    } finally {
      // If IDLE did not start and this call opened the connection, the connection is closed again
      // with doConnect(false); any error from that is ignored.
      if (state != 53 && isConnected() && wasConnected) {
        try {
          doConnect(false);
        } catch (ProtocolException ignored) {}
      }
    }
  }

  /**
   * Stops the IMAP server from being in IDLE mode.
   * 
   * @throws ProtocolException
   */
  public void stopIdle() throws ProtocolException {
    // With no action running there is nothing to stop. Any state other than 53 means IDLE is still
    // being set up or another action is busy.
    if (state == 0)
      return;
    if (state != 53) {
      throw new ProtocolException(311,
          "IDLE has not yet started. Please wait and retry the action.");
    }
    // Passing true makes endIdle block until the tagged reply to IDLE has returned the state to 0.
    endIdle(true);
  }

  /**
   * Appends the message to the mailbox in MailboxName.
   * 
   * @throws ProtocolException
   */
  public void appendToMailbox() throws ProtocolException {
    doAction(10);
  }

  /**
   * Requests a checkpoint of the selected mailbox.
   * 
   * @throws ProtocolException
   */
  public void checkMailbox() throws ProtocolException {
    doAction(12);
  }

  /**
   * Closes the selected mailbox.
   * 
   * @throws ProtocolException
   */
  public void closeMailbox() throws ProtocolException {
    doAction(14);
  }

  /**
   * Establishes a connection with the IMAP server.
   * 
   * @throws ProtocolException
   */
  public void connect() throws ProtocolException {
    doAction(2);
    // The ID command goes through sendCommand, so it runs as its own action after the connect
    // action has returned to state 0.
    if (sendIdCommand && hasCapability("ID")) {
      sendCommand("ID (\"name\" \"TelteTixIMAP\")");
    }
    // With a gmail profile, a server without X-GM-EXT-1 is disconnected at once, so no
    // Gmail-specific command is ever sent to it.
    if (profile.contains("gmail")) {
      if (!hasCapability("X-GM-EXT-1")) {
        disconnect();
        throw new ProtocolException(635,
            "Gmail extensions are not supported: Connection aborted.");
      }
    }
  }

  /**
   * Copies the messages in MessageSet to the mailbox in MailboxName.
   * 
   * @throws ProtocolException
   */
  public void copyToMailbox() throws ProtocolException {
    doAction(11);
  }

  /**
   * Creates a remote mailbox.
   * 
   * @throws ProtocolException
   */
  public void createMailbox() throws ProtocolException {
    doAction(6);
  }

  /**
   * Deletes the mailbox in MailboxName.
   * 
   * @throws ProtocolException
   */
  public void deleteMailbox() throws ProtocolException {
    doAction(7);
  }

  /**
   * Marks the messages in MessageSet as deleted.
   * 
   * @throws ProtocolException
   */
  public void deleteFromMailbox() throws ProtocolException {
    doAction(27);
  }

  /**
   * Removes the access rights of the given user from the mailbox.
   * 
   * @throws ProtocolException
   */
  public void deleteMailboxAcl(String user) throws ProtocolException {
    aclUser = user;
    doAction(32);
  }

  /**
   * Retrieves the access control list of the mailbox.
   * 
   * @throws ProtocolException
   */
  public void getMailboxAcl() throws ProtocolException {
    doAction(31);
  }

  /**
   * Grants or revokes access to the current mailbox to another user.
   * 
   * @throws ProtocolException
   */
  public void setMailboxAcl(String userName, String rights) throws ProtocolException {
    aclUser = userName;
    aclRights = rights;
    doAction(33);
  }

  /**
   * Runs the search in list-only mode and returns everything after the second token of the
   * untagged result. For example, '* SEARCH 4 7 9' gives '4 7 9', and an empty result gives an
   * empty string. The finally block puts fetchAfterSearch back to false even when the search
   * throws.
   */
  private String searchFirstResult() throws ProtocolException {
    fetchAfterSearch = true;
    try {
      searchMailbox(searchCriteria);
      int firstIndex = lastResponse.indexOf(" ");
      if (firstIndex == -1) {
        return "";
      }
      int secondIndex = lastResponse.indexOf(" ", firstIndex + 1);
      if (secondIndex == -1) {
        return "";
      }
      return lastResponse.substring(secondIndex + 1);
    } finally {
      fetchAfterSearch = false;
    }
  }

  /**
   * Disconnects from the server.
   * 
   * @throws ProtocolException
   */
  @Override
  public void disconnect() throws ProtocolException {
    doAction(3);
  }

  /**
   * Opens the mailbox in MailboxName read-only.
   * 
   * @throws ProtocolException
   */
  public void examineMailbox() throws ProtocolException {
    doAction(5);
  }

  /**
   * Permanently removes the messages marked as deleted.
   * 
   * @throws ProtocolException
   */
  public void expungeMailbox() throws ProtocolException {
    doAction(13);
  }

  /**
   * Retrieves the headers of the messages in MessageSet.
   * 
   * @throws ProtocolException
   */
  public void fetchMessageHeaders() throws ProtocolException {
    doAction(20);
  }

  /**
   * Retrieves information about the messages in MessageSet.
   * 
   * @throws ProtocolException
   */
  public void fetchMessageInfo() throws ProtocolException {
    // Both charsets are cleared so a charset from an earlier message or part is not applied to the
    // next fetched body.
    charset = "";
    partCharset = "";
    doAction(19);
  }

  /**
   * Retrieves the given part of the messages in MessageSet.
   * 
   * @throws ProtocolException
   */
  public void fetchMessagePart(String partId) throws ProtocolException {
    // The overwrite check runs before any command is sent, so nothing is fetched when the target
    // file already exists.
    if (!overwriteFiles && fileName.length() > 0 && new File(fileName).exists()) {
      throw new ProtocolException(318, "LocalFile already exists and Overwrite is False.");
    }
    setPartId(partId);
    // With decodeMime on, the part's MIME headers are fetched first (action 50), which fills
    // contentTransferEncoding and partCharset for writePart and for the charset choice at the end
    // of parseFetchItems.
    if (decodeMime) {
      contentTransferEncoding = "";
      partCharset = "";
      doAction(50);
    }

    try {

      // When headers go to the output target, the file is opened here from offset 0 and the part's
      // MIME headers are written first through action 51. parseFetchItems then does not reopen the
      // file, because includeHeaders is set.
      if (hasTarget() && includeHeaders == true) {
        try {
          if (fileName.length() != 0)
            openFileAt(0L);
        } catch (ProtocolException e) {
          setError(e);
          setErrorFrom(e);
        }
        runActionWithArg(51, partId);

      }
      doAction(22);

    } // finally to make sure we close our stream
    finally {
      // Streams are closed even when a fetch throws, so the file opened above is released.
      closeStreams();
    }
  }

  /**
   * Retrieves the text of the messages in MessageSet.
   * 
   * @throws ProtocolException
   */
  public void fetchMessageText() throws ProtocolException {
    if (!overwriteFiles && fileName.length() > 0 && new File(fileName).exists()) {
      throw new ProtocolException(318, "LocalFile already exists and Overwrite is False.");
    }
    try {
      if (hasTarget() && includeHeaders == true) {
        try {
          if (fileName.length() != 0)
            openFileAt(0L);
        } catch (ProtocolException e) {
          setError(e);
          setErrorFrom(e);
        }

        // Unless the full message is requested together with its headers, the headers are fetched
        // separately with action 20 and written ahead of the text.
        if (!fetchTextAndHeaders) {
          doAction(20);
        }
      }

      doAction(21);

    } // finally to make sure we close our stream
    finally {
      closeStreams();
    }
  }

  /**
   * Lists the mailboxes matching MailboxName.
   * 
   * @throws ProtocolException
   */
  public void listMailboxes() throws ProtocolException {
    doAction(15);
  }

  /**
   * Lists the subscribed mailboxes matching MailboxName.
   * 
   * @throws ProtocolException
   */
  public void listSubscribedMailboxes() throws ProtocolException {
    doAction(16);
  }

  public String localizeDate(String dateTime) throws ProtocolException {
    return DateTime.normalizeDate(dateTime);
  }

  /**
   * Moves the messages in MessageSet to the mailbox in MailboxName.
   * 
   * @throws ProtocolException
   */
  public void moveToMailbox() throws ProtocolException {
    doAction(26);
  }

  /**
   * Sends a NOOP command.
   * 
   * @throws ProtocolException
   */
  public void noop() throws ProtocolException {
    doAction(1);
  }

  /**
   * Renames the mailbox in MailboxName to the given name.
   * 
   * @throws ProtocolException
   */
  public void setFilePath(String path) throws ProtocolException {
    renameTo = path;
    doAction(8);
  }

  /**
   * Stores MessageFlags on the messages in MessageSet.
   * 
   * @throws ProtocolException
   */
  public void storeFlags() throws ProtocolException {
    doAction(23);
  }

  // Sets the search criteria, and then calls the Search action
  public void searchMailbox(String criteria) throws ProtocolException {
    // A null criteria string becomes empty, which the search action sends as an empty quoted
    // argument.
    searchCriteria = criteria == null ? "" : criteria;
    doAction(9);
  }

  /**
   * Selects the mailbox in MailboxName.
   * 
   * @throws ProtocolException
   */
  public void selectMailbox() throws ProtocolException {
    doAction(4);
  }

  public void addFlags(String flags) throws ProtocolException {
    messageFlags = flags;
    doAction(24);
  }

  public void subscribe() throws ProtocolException {
    doAction(17);
  }

  /**
   * Removes MessageFlags from the messages in MessageSet.
   * 
   * @throws ProtocolException
   */
  public void removeFlags() throws ProtocolException {
    doAction(25);
  }

  public void unsubscribe() throws ProtocolException {
    doAction(18);
  }

  public void setMessageStream(OutputStream stream) throws ProtocolException {
    // Setting a stream clears fileName, so the fetches write to the stream, the overwrite check
    // sees no file and openFileAt is skipped.
    setOutputStream2(stream);
    if (outputStream2 != null) {
      fileName = "";
    }
  }

  public void fetchPartHeaders(String partId) throws ProtocolException {
    // The headers end up raw in mimeHeaders and parsed in headerList, which
    // parseBodyStructureResponse empties first.
    runActionWithArg(51, partId);
  }

  /**
   * Whether messages are fetched with BODY.PEEK, which leaves the \Seen flag unchanged.
   */
  public boolean isPeekMode() {
    return peekMode;
  }

  /**
   * Whether messages are fetched with BODY.PEEK, which leaves the \Seen flag unchanged.
   */
  public void setPeekMode(boolean peekMode) throws ProtocolException {
    this.peekMode = peekMode;
  }

  public void setPartStart(long partStart) throws ProtocolException {
    this.partStart = partStart;
  }

  public long getPartStart() {
    return this.partStart;
  }

  public void setPartEnd(long partEnd) throws ProtocolException {
    this.partEnd = partEnd;
  }

  public long getPartEnd() {
    return this.partEnd;
  }

  public void sendCommand(String command) throws ProtocolException {
    // A bare IDLE goes through action 52 only when EnableIMAPIDLE is set. Otherwise it is sent
    // like any other command and the call waits for its tagged reply.
    idleCommand = command != null ? command : "";
    if (idleEnabled && idleCommand.equalsIgnoreCase("IDLE"))
      doAction(52);
    else
      doAction(28);
  }

  /**
   * The name of the mailbox used by the mailbox actions.
   */
  public String getMailboxName() {
    return mailboxName;
  }

  /**
   * The name of the mailbox used by the mailbox actions.
   */
  public void setMailboxName(String mailboxName) throws ProtocolException {
    this.mailboxName = mailboxName == null ? "" : mailboxName;
  }

  /**
   * The list of flags reported for the selected mailbox.
   */
  public String getFlags() {
    return selectedFlags;
  }

  /**
   * The list of email addresses read from the message envelopes.
   */
  public Vector<EmailAddress> getAddresses() {
    return addresses;
  }

  /**
   * The list of MessageInfo objects collected by searches and message info fetches.
   */
  public Vector<RemoteFileInfo> getMessageInfos() {
    return messageInfos;
  }

  public int getMessageInfoCount() {
    return messageInfos.size();
  }

  /**
   * The list of MessagePart objects read from the message body structure.
   */
  public Vector<MessagePart2> getMessageParts() {
    return messageParts;
  }

  public int getMessagePartCount() {
    return messageParts.size();
  }

  /**
   * The list of Mailbox objects returned by the mailbox list.
   */
  public Vector<MailboxEntry> getMailboxes() {
    return mailboxes;
  }

  public int getMailboxCount() {
    return mailboxes.size();
  }

  public int getMailPort() {
    return getRemotePort();
  }

  public void setMailPort(int port) throws ProtocolException {
    this.setRemotePort(port);
  }

  public String getHost() {
    return this.getRemoteHost();
  }

  public void setHost(String host) throws ProtocolException {
    this.setRemoteHost(host);
  }

  /**
   * The content encoding for the current message.
   */
  public String getContentEncoding() {
    return contentEncoding;
  }

  /**
   * The content type of the current message.
   */
  public String getContentType() {
    return contentType;
  }

  /**
   * The number of messages in the current mailbox.
   */
  public int getExistsCount() {
    return existsCount;
  }

  /**
   * The date the current message was transmitted, as reported in the message envelope.
   */
  public String getEnvelopeDate() {
    return envelopeDate;
  }

  /**
   * The date the current message was received by the server.
   */
  public String getInternalDate() {
    return internalDate;
  }

  /**
   * The flags set for the current message.
   */
  public String getMessageFlags() {
    return messageFlags;
  }

  public void setMessageFlags(String messageFlags) throws ProtocolException {
    this.messageFlags = messageFlags == null ? "" : messageFlags;
  }

  /**
   * The email address from which the current message was sent.
   */
  public String getFromAddress() {
    return fromAddress;
  }

  /**
   * The list of message headers from the current message.
   */
  public Vector<HeaderField> getHeaders() {
    return headerList;
  }

  /**
   * The list of message headers in string format.
   */
  public String getFormattedHeaders() {
    // MessageHeadersStringFolded chooses between plain 'name: value' lines and the
    // charset-encoded, folded form that APPEND uses.
    return formatHeaders(headerStringFolded);
  }

  /**
   * Parses the given header text into the list of message headers.
   */
  public void addHeader(String headerString) {
    // Lines are added to the same list that fetched headers fill, so APPEND sends them through
    // formatHeaders.
    MimeHeaders.parseInto(this.headerList, headerString);
  }

  /**
   * The unique ID of the current message.
   */
  public String getUid() {
    return uid;
  }

  /**
   * The message ID to which the current message is in reply to.
   */
  public String getInReplyTo() {
    return inReplyTo;
  }

  /**
   * The current message's ID.
   */
  public String getMessageId() {
    return messageId;
  }

  /**
   * The reply-to address reported in the current message's envelope.
   */
  public String getReplyToAddress() {
    return replyToAddress;
  }

  /**
   * The address of the sender reported in the current message's envelope.
   */
  public String getSenderAddress() {
    return senderAddress;
  }

  /**
   * The set of messages the message actions work on.
   */
  public String getMessageSet() {
    return messageSet;
  }

  public void setMessageSet(String messageSet) throws ProtocolException {
    // A changed or null set clears the remembered encodings, so a body fetched for the new set is
    // not decoded with the previous message's encoding. Setting the same set again keeps them.
    if (messageSet == null || !messageSet.equals(this.messageSet)) {
      contentTransferEncoding = "";
      contentEncoding = "";
    }
    this.messageSet = messageSet == null ? "" : messageSet;
  }

  /**
   * The size of the current message in bytes.
   */
  public long getRfc822Size() {
    return rfc822Size;
  }

  /**
   * The current message's subject.
   */
  public String getSubject() {
    return subject;
  }

  /**
   * The current message's body, decoded with its charset when one is known.
   */
  public String getMessageBody() {
    // The charset recorded by the last body fetch, after alias mapping, takes priority over the
    // converter's charset. On a decoding failure, an error event is raised and the bytes are
    // decoded with a null charset instead of throwing.
    try {
      if (bodyText.length() > 0) {
        return StringUtil.decodeCharset(bodyBuffer.toArray(), mapCharsetAlias(bodyText));
      }
      // decode with global charset
      return charsetConverter.decode(bodyBuffer.toArray());
    } catch (Exception ex) {
      ProtocolException pex = new ProtocolException(ex);
      onError(pex.getErrorCode(), pex.getMessage());
      return StringUtil.decodeCharset(bodyBuffer.toArray(), null);
    }

  }

  public void setMessageBody(String messageBody) throws ProtocolException {
    messageBody = messageBody == null ? "" : messageBody;
    // The text is encoded with the converter's charset and bodyText is cleared, so getMessageBody
    // decodes it back with the same converter.
    bodyBuffer.set(charsetConverter.encodeBytes(messageBody));
    bodyText = "";
  }

  public void setAutoDecode(boolean b) {
    // Both flags follow one switch, so text fetches and part fetches are decoded alike.
    decodeMime = b;
    autoDecodeText = decodeMime;
  }

  public boolean isDecodeMime() {
    return decodeMime;
  }

  /**
   * Whether to automatically decode the headers.
   * <p>
   * If this property is set to True (the default), header values are decoded when they are
   * downloaded.
   * </p>
   */
  public void setAutoDecodeHeaders(boolean autoDecodeHeaders) {
    this.autoDecodeHeaders = autoDecodeHeaders;
  }

  public boolean isAutoDecodeHeaders() {
    return this.autoDecodeHeaders;
  }

  /**
   * Allows overwriting of an existing local file.
   * 
   * Allows overwriting of an existing local file. When set to False, (the default),
   * an error is thrown when attempting to write to an existing file.
   */
  public boolean isOverwrite() {
    return overwriteFiles;
  }

  public void setOverwrite(boolean b) {
    overwriteFiles = b;
  }

  /**
   * The part ID of the MIME body part to retrieve.
   */
  public void setPartId(String partId) throws ProtocolException {
    this.partId = partId == null ? "" : partId;
  }

  /**
   * The password to use to connect to the server.
   */
  public String getPassword() {
    return password;
  }

  public void setPassword(String password) throws ProtocolException {
    this.password = password == null ? "" : password;
  }

  /**
   * The number of recent messages reported for the mailbox.
   */
  public int getRecentCount() {
    return recentCount;
  }

  /**
   * The criteria with which to sort the message list. When empty, no sorting is requested.
   */
  public String getSortCriteria() {
    return sortCriteria;
  }

  public void setSortCriteria(String sortCriteria) throws ProtocolException {
    // trim enclosing parentheses
    sortCriteria = sortCriteria == null ? "" : sortCriteria;
    // Leading parentheses are stripped in a loop, and a trailing ')' is stripped along with each
    // one when present. For example, '((DATE))' becomes 'DATE' and '(DATE' becomes 'DATE'.
    // sortMessages and the search action add one pair back when they build SORT.
    while (sortCriteria.startsWith("(")) {
      int endIdx = sortCriteria.length();
      if (sortCriteria.charAt(endIdx - 1) == ')') {
        sortCriteria = sortCriteria.substring(1, endIdx - 1);
      } else {
        sortCriteria = sortCriteria.substring(1, endIdx);
      }
    }
    this.sortCriteria = sortCriteria;
  }

  /**
   * Whether the client is in UID mode or not.
   */
  public boolean isUidMode() {
    return uidMode;
  }

  /**
   * The UID validity for the current mailbox.
   */
  public String getUidValidity() {
    return uidValidity;
  }

  public void setUidMode(boolean uidMode) throws ProtocolException {
    this.uidMode = uidMode;
  }

  /**
   * The user name to use to connect to the server.
   */
  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) throws ProtocolException {
    this.userName = userName == null ? "" : userName;
  }

  @Override
  void awaitResponse() throws ProtocolException {
    // Body fetches (states 21 and 22) read plain lines, because parseFetchItems reads their
    // literal line by line itself. Every other state joins literals into the response.
    if (state == 21 || state == 22) {
      super.awaitResponse();
    } else {
      StringBuffer sb = new StringBuffer();
      while (true) {
        super.awaitResponse();
        sb.append(response);
        // A line ending in "{n}" announces an IMAP literal of n bytes that follows the CRLF_BYTES. It is
        // read raw and appended, then line reading resumes until a line arrives with no literal
        // marker.
        if (response.endsWith("}")) {
          // literal size
          int cntIdx = response.lastIndexOf("{") + 1;
          // For a line ending in '{42}', cntIdx points just past the brace and count is 42.
          int count = Integer.parseInt(response.substring(cntIdx, response.length() - 1));
          sb.append("\r\n");
          // The stream total lets fireTransfer compute percentages while the literal arrives.
          streams[1].total = count;

          if (count > 0) {
            // The message-info fetch (state 19) reads literals without transfer events, since they
            // hold envelope or structure data and not a body.
            if (state != 19)
              onProgress(1);
            // With the delimiter cleared, reads return raw bytes instead of CRLF_BYTES-terminated lines,
            // which a literal needs because it may hold CRLFs of its own.
            setEol(EMPTY_BYTES);

            // syncObject is the lock runActionWithArg uses, so the literal is read without
            // interleaving with other actions.
            synchronized (syncObject) {
              int prog = 0;
              while (prog < count) {
                // The literal is read in chunks of at most the maximum line length. rangeLimit
                // makes fireDataInEvent stop reading once a chunk has arrived. For example, 10000
                // bytes with a limit of 4096 are read as 4096, 4096 and 1808.
                int maxReadSize = Math.min(count - prog, getMaxLineLength());
                rangeLimit = maxReadSize;
                setReadEnabled(true);
                waitForPendingData();
                if (buffer.length() > 0) {
                  // Only the chunk size is taken from the buffer. Bytes beyond it stay buffered
                  // for the next chunk or for the line read after the literal.
                  maxReadSize = Math.min(maxReadSize, buffer.length());
                  prog += maxReadSize;
                  String textData = StringUtil.bytesToString(buffer.slice(0, maxReadSize));
                  buffer.remove(0, maxReadSize);
                  if (state != 19) {
                    fireTransfer(1, prog, textData);
                  }
                  sb.append(textData);
                }
              }
              setReadEnabled(false);
            }
            if (state != 19) {
              onLength(1);
            }
            // The range limit is cleared and CRLF_BYTES line mode restored so the trailing part of the
            // response is read as lines again.
            rangeLimit = 0;
            setEol(CRLF_BYTES);
          }
        } else {
          // The joined response holds each line plus every literal inline, with a CRLF_BYTES after each
          // literal marker.
          response = sb.toString();
          return;
        }
      }
    }
  }

  /**
   * Any failure, including null or non-numeric text, gives 0, so a malformed count never throws.
   */
  static int parseIntOrZero(String val) {
    int result = 0;
    try {
      result = Integer.parseInt(val);
    } catch (Exception ignored) {}
    return result;
  }

  static long parseLongOrZero(String val) {
    long result = 0;
    try {
      result = Long.parseLong(val);
    } catch (Exception ignored) {}
    return result;
  }

  /**
   * Reads a parameter list as alternating name and value tokens and returns the header-decoded
   * value of the first name that matches without regard to case. For a list holding CHARSET then
   * UTF-8, asking for CHARSET returns UTF-8. An odd trailing name or no match gives an empty
   * string.
   */
  private String findHeaderValue(byte[] headers, String name) {
    TokenReader tr = new TokenReader(headers, true);
    String thisName = "";
    String val;
    while (tr.hasMore()) {
      thisName = decodeBytes(tr.readToken());
      if (!tr.hasMore()) {
        return "";
      }
      val = decodeBytes(tr.readToken());
      if (thisName.equalsIgnoreCase(name)) {
        return decodeHeader(val);
      }
    }
    return "";
  }

  /**
   * Skips the leading nested lists of a multipart body structure and returns the first token that
   * is not a list, with its quotes removed. This is the multipart subtype; for example, two part
   * lists followed by "MIXED" give MIXED.
   */
  private String unquote(byte[] content) {
    ByteBuilder boundaryBuilder = new ByteBuilder();
    TokenReader braces = new TokenReader(content, true);
    byte[] tmp = null;
    while (braces.hasMore() && (tmp == null || tmp[0] == '(')) {
      tmp = braces.readToken(false);
    }
    if (tmp != null) {
      TokenReader.readQuoted(tmp, 0, boundaryBuilder);
    }
    return boundaryBuilder.toString();
  }

  private String decodeBytes(byte[] b) {
    // With no converter charset set, bytes are turned into a string one to one, as bytesToString
    // does elsewhere in this class.
    if (charsetConverter.getCharset().length() > 0) {
      return charsetConverter.decode(b, 0, b.length);
    } else {
      return StringUtil.bytesToString(b);
    }
  }

  /**
   * Handles the untagged lines of select, examine, noop and IDLE sent through sendCommand. A FLAGS
   * line gives the mailbox flags, '<n> EXISTS' and '<n> RECENT' give the counts, and an OK line
   * carrying UIDVALIDITY gives the text between the keyword and ']'. For '* OK [UIDVALIDITY 42]
   * ok', 42 is stored.
   */
  private void parseUntagged() {
    TokenReader tr = new TokenReader(StringUtil.toAsciiBytes(response));
    tr.readToken(); // skip *
    String one = decodeBytes(tr.readToken());
    String two = decodeBytes(tr.readToken());
    if (one.equalsIgnoreCase("FLAGS")) {
      selectedFlags = two;
    } else if (two.equalsIgnoreCase("EXISTS")) {
      existsCount = parseIntOrZero(one);
    } else if (two.equalsIgnoreCase("RECENT")) {
      recentCount = parseIntOrZero(one);
    } else if (one.equalsIgnoreCase("OK")) {
      int idx1 = response.toLowerCase().indexOf("uidvalidity");
      if (idx1 == -1) {
        return;
      }
      // 11 is the length of 'uidvalidity', so idx1 moves past the keyword; trim removes the
      // following space.
      idx1 += 11;
      int idx2 = response.indexOf("]", idx1);
      if (idx2 == -1) {
        return;
      }
      uidValidity = response.substring(idx1, idx2).trim();
    }
  }

  private void parseListResponse() {
    // EXISTS, RECENT and EXPUNGE notices are skipped. Checking for them also updates the counts.
    if (isUntaggedResponse())
      return;
    TokenReader tr = new TokenReader(StringUtil.toAsciiBytes(response));
    tr.readToken(); // skip *
    tr.readToken(); // skip LIST
    String flags = decodeBytes(tr.readToken());
    String delimiter = decodeBytes(tr.readToken());
    // A LIST or LSUB line gives the flags, the hierarchy delimiter and the name, in that order.
    // The name is decoded from modified UTF-7 when that is enabled.
    addMailbox(decodeMailbox(decodeBytes(tr.readToken())), delimiter, flags);
  }

  private void setCharsetAliases(String aliases) {
    // Parses 'alias=name,alias2=name2' into a flat array of alias and name pairs, so 'a=b,c=d'
    // gives four slots. Input without any '=' clears the table. An entry with no '=' maps the
    // alias to an empty name, and an empty entry leaves its two slots null.
    if (StringUtil.isNullOrEmpty(aliases) || !aliases.contains("=")) {
      charsetAliases = null;
      return;
    }
    String[] pairs = StringUtil.split(aliases, ",", true);
    charsetAliases = new String[pairs.length * 2];
    for (int i = 0; i < pairs.length; i++) {
      String[] pair = StringUtil.split(pairs[i], "=", true);
      if (pair.length == 2 || (pair.length == 1 && !StringUtil.isNullOrEmpty(pair[0]))) {
        charsetAliases[i * 2] = pair[0];
        charsetAliases[i * 2 + 1] = pair.length == 2 ? pair[1] : "";
      }
    }
  }

  private String getCharsetAliases() {
    String aliases = "";
    if (charsetAliases == null || charsetAliases.length < 2) {
      return aliases;
    }
    for (int i = 0; i < charsetAliases.length - 1; i += 2) {
      if (aliases.length() > 0) {
        aliases += ",";
      }
      if (!StringUtil.isNullOrEmpty(charsetAliases[i])) {
        aliases += charsetAliases[i] + "=" + charsetAliases[i + 1];
      }
    }
    return aliases;
  }

  // Parses the given FETCH response without firing the message events
  private void setFetchInfo(String value) {
    // fetchingInfo holds back the listener events in addMessageInfo and addMessagePart while the
    // fields and lists are still filled. The finally block clears it even when parsing throws.
    fetchingInfo = true;
    try {
      handleFetchResponse(value);
    } finally {
      fetchingInfo = false;
    }
  }

  // Gets the last FETCH response handled
  private String getFetchResponse() {
    return fetchResponse;
  }

  private String mapCharsetAlias(String charset) {
    // Matching is exact and case-sensitive, and the first matching alias wins. A name with no
    // alias is returned unchanged.
    if (charsetAliases == null || charsetAliases.length < 2 || charset == null) {
      return charset;
    }
    for (int i = 0; i < charsetAliases.length - 1; i += 2) {
      if (charset.equals(charsetAliases[i])) {
        return charsetAliases[i + 1];
      }
    }
    return charset;
  }

  /**
   * An envelope address is a list of name, source route, mailbox and host. The name is
   * header-decoded and the address is built as mailbox@host, so ("Ann" NIL "ann" "host") gives
   * ann@host.
   */
  private EmailAddress parseAddress(byte[] address) {
    TokenReader tr = new TokenReader(address, true);
    String name = decodeHeader(decodeBytes(tr.readToken()));
    tr.readToken(); // skip source route
    String emailOnly = decodeBytes(tr.readToken()) + "@" + decodeBytes(tr.readToken());
    return new EmailAddress(name, emailOnly, "", 0);
  }

  private String parseAddressList(byte[] addresses) {
    // NIL, an empty value or '()' gives an empty string. Otherwise each address is formatted and
    // joined with ', ', and reading stops at the first empty token.
    addresses = nilOrData(addresses);
    if (addresses.length <= 0) {
      return "";
    }
    if (addresses.length == 2 && addresses[0] == '(' && addresses[1] == ')') {
      return "";
    }
    TokenReader addressesReader = new TokenReader(addresses, true);
    byte[] address = addressesReader.readToken(false);
    StringBuffer sb = new StringBuffer(parseAddress(address).formatAddress());
    while ((address = addressesReader.readToken(false)).length > 0) {
      sb.append(", ");
      sb.append(parseAddress(address).formatAddress());
    }
    return sb.toString();
  }

  private Vector<EmailAddress> parseAddresses(byte[] addresses) {
    Vector<EmailAddress> addressList = new Vector<EmailAddress>();
    // Same reading rules as parseAddressList, but the addresses are returned as objects so the
    // caller can set their recipient type.
    addresses = nilOrData(addresses);
    if (addresses.length <= 0) {
      return addressList;
    }
    if (addresses.length == 2 && addresses[0] == '(' && addresses[1] == ')') {
      return addressList;
    }
    TokenReader addressesReader = new TokenReader(addresses, true);
    addressList.addElement(parseAddress(addressesReader.readToken(false)));
    byte[] address;
    while ((address = addressesReader.readToken(false)).length > 0) {
      addressList.addElement(parseAddress(address));
    }
    return addressList;
  }

  private void parseEnvelope(byte[] envelope) {
    TokenReader envelopeReader = new TokenReader(envelope, true);
    // Envelope fields come in a fixed order: date, subject, from, sender, reply-to, to, cc, bcc,
    // in-reply-to and message-id. Each readToken call takes the next one. NIL dates and ids become
    // empty strings.
    envelopeDate = nilToEmpty(decodeBytes(envelopeReader.readToken()));
    subject = decodeHeader(decodeBytes(envelopeReader.readToken()));
    fromAddress = parseAddressList(envelopeReader.readToken(false));
    senderAddress = parseAddressList(envelopeReader.readToken(false));
    replyToAddress = parseAddressList(envelopeReader.readToken(false));
    Vector<EmailAddress> addrs = parseAddresses(envelopeReader.readToken(false)); // to
    for (int i = 0; i < addrs.size(); i++) {
      EmailAddress addr = addrs.elementAt(i);
      // To, cc and bcc addresses get recipient types 0, 1 and 2 and are appended to addresses,
      // which keeps growing until resetMessageInfo replaces it.
      addr.setRecipientType(0);
      addresses.add(addr);
    }
    addrs = parseAddresses(envelopeReader.readToken(false)); // cc
    for (int i = 0; i < addrs.size(); i++) {
      EmailAddress addr = addrs.elementAt(i);
      addr.setRecipientType(1);
      addresses.add(addr);
    }
    addrs = parseAddresses(envelopeReader.readToken(false)); // bcc
    for (int i = 0; i < addrs.size(); i++) {
      EmailAddress addr = addrs.elementAt(i);
      addr.setRecipientType(2);
      addresses.add(addr);
    }
    inReplyTo = nilToEmpty(decodeBytes(envelopeReader.readToken()));
    messageId = nilToEmpty(decodeBytes(envelopeReader.readToken()));
  }

  private boolean isUntaggedResponse() {
    return isNotifyResponse("");
  }

  /**
   * Treats a line as a notice when its third token is EXISTS, RECENT or EXPUNGE, and updates the
   * counts as a side effect. Otherwise the line counts only when reqs contains that token. For '*
   * 5 FETCH (...)' with reqs 'FETCH' the result is true; with an empty reqs it is false.
   */
  private boolean isNotifyResponse(String reqs) {
    TokenReader resp = new TokenReader(StringUtil.toAsciiBytes(response));
    resp.readToken();
    String msgId = decodeBytes(resp.readToken());
    String action = decodeBytes(resp.readToken());
    if (action.equalsIgnoreCase("EXISTS")) {
      existsCount = parseIntOrZero(msgId);
      return true;
    } else if (action.equalsIgnoreCase("RECENT")) {
      recentCount = parseIntOrZero(msgId);
      return true;
    } else if (action.equalsIgnoreCase("EXPUNGE")) {
      return true;
    }
    return !StringUtil.isNullOrEmpty(reqs) && reqs.indexOf(action) >= 0;
  }

  /**
   * A body structure that opens with a nested list is multipart. Each list is one part, numbered
   * from 1, and contentType becomes 'multipart/' plus the subtype. Any other structure is a single
   * part whose type, charset, encoding and size are stored on the message itself, and no entry is
   * added to messageParts.
   */
  private void parseBodyStructure(byte[] bodyStructureBytes) {
    TokenReader resp = new TokenReader(bodyStructureBytes, true);

    messageParts.clear();
    byte[] tmp = resp.readToken(false);
    if (tmp.length > 0 && tmp[0] == '(') {
      // the body is multipart; its subtype follows the list of parts
      int itemCount = 1;
      String bound = unquote(bodyStructureBytes);
      contentType = "multipart/" + bound;
      while (tmp.length > 0 && tmp[0] == '(') {
        parseBodyPart(tmp, "" + itemCount, bound);
        tmp = resp.readToken(false);
        itemCount++;
      }
    } else {
      contentType = decodeBytes(tmp) + "/" + decodeBytes(resp.readToken()); // type/subtype
      byte[] contentParms = resp.readToken();
      charset = findHeaderValue(contentParms, "CHARSET");
      resp.readToken(); // skip id
      resp.readToken(); // skip description
      contentEncoding = decodeBytes(resp.readToken());
      String tokenNum = decodeBytes(resp.readToken());
      // The size field of a single-part structure is the body's size in bytes. It replaces any
      // RFC822.SIZE read earlier on the same line.
      rfc822Size = rfc822SizeCopy = parseLongOrZero(tokenNum);
    }
  }

  /**
   * Recursively records one part under its dotted id. Children of part 2 become 2.1, 2.2 and so
   * on, and an empty prefix gives plain 1, 2.
   */
  private void parseBodyPart(byte[] mbskpart, String prefix, String parentType) {
    TokenReader partReader = new TokenReader(mbskpart, true);
    boolean overflow = false;
    byte[] tmp = partReader.readToken(false);
    if (tmp.length > 0 && tmp[0] == '(') {
      // nested parts; the multipart subtype follows them
      int itemCount = 1;
      String bound = unquote(mbskpart);
      while (tmp.length > 0 && tmp[0] == '(') {
        String nextPrefix = prefix.length() == 0 ? "" : prefix + ".";
        parseBodyPart(tmp, nextPrefix + (itemCount++), bound);
        tmp = partReader.readToken(false);
      }
    } else {
      String contentType = decodeBytes(tmp).toLowerCase() + "/" +
          decodeBytes(partReader.readToken()).toLowerCase(); // type/subtype
      tmp = partReader.readToken(); // parameter list
      String partParams = decodeBytes(tmp);
      String id = nilToEmpty(decodeBytes(partReader.readToken())); // id
      partReader.readToken(); // description
      String encoding = decodeBytes(partReader.readToken()); // encoding
      long size = parseLongOrZero(decodeBytes(partReader.readToken())); // size
      byte[] attachmentDisposition = EMPTY_BYTES;
      // For an enclosed message, its envelope, line count and MD5 are skipped, the part itself is
      // recorded, and its own body structure is parsed as a child. A single-part inner body gets
      // the id prefix.1, while a multipart one reuses the prefix so its parts become prefix.1,
      // prefix.2.
      if (contentType.equalsIgnoreCase("message/rfc822")) {
        // message part
        partReader.readToken(); // envelope
        byte[] msgBody = partReader.readToken(false); // body structure
        partReader.readToken(); // lines
        if (partReader.hasMore()) {
          partReader.readToken(); // md5
        }
        addMessagePart(prefix, size, contentType, "", encoding, partParams, parentType, id,
            decodeBytes(partReader.hasMore() ? nilOrData(partReader.readToken()) : attachmentDisposition));
        if (msgBody.length == 0) {
          return;
        }
        String nextLev = "";
        if (msgBody.length > 1 && msgBody[1] != '(') {
          // list with noparts as child
          nextLev = prefix + ".1";
        } else {
          // use same nesting level as current for child
          nextLev = prefix;
        }
        parseBodyPart(msgBody, nextLev, "");
      } else {
        byte[] boundRaw = EMPTY_BYTES;
        // The parameter list without its enclosing parentheses, used to look up the NAME
        // parameter.
        if (tmp.length - 2 >= 0) {
          // parameter list without its enclosing parentheses
          boundRaw = new byte[tmp.length - 2];
          System.arraycopy(tmp, 1, boundRaw, 0, tmp.length - 2);
        }
        // Text parts carry a line count before the optional MD5, which is skipped so the
        // disposition is read from the right position.
        if (contentType.startsWith("text/")) {
          partReader.readToken(); // lines
        }
        if (partReader.hasMore()) {
          // md5
          partReader.readToken();
        }
        if (partReader.hasMore()) {
          attachmentDisposition = nilOrData(partReader.readToken());
        }
        String filename = findHeaderValue(boundRaw, "NAME");
        String storename = "";
        // The disposition's filename replaces the Content-Type NAME unless UseAttachmentNameParam
        // is set. When it is set, the disposition is searched only if NAME is empty. The plain
        // FILENAME parameter is tried first, then FILENAME*, whose value is RFC 2231-decoded when
        // header decoding is on.
        if (useAttachmentName == false || (filename.length() == 0
            && attachmentDisposition.length > 0)) {
          while (true) {
            TokenReader attacher = new TokenReader(attachmentDisposition, true);
            // Disposition tokens are read one at a time until one yields the parameter, so both
            // the disposition type and its parameter list are searched.
            while (attacher.hasMore() && storename.length() == 0) {
              storename =
                  findHeaderValue(attacher.readToken(), "FILENAME" + (overflow ? "*" : ""));
            }
            if (storename.length() > 0) {
              if (overflow && autoDecodeHeaders) {
                storename = decodeRfc2231(storename);
              }
            } else if (!overflow) {
              overflow = true;
              continue;
            }
            break;
          }
          if (storename.length() > 0) {
            filename = storename;
          }
        }
        addMessagePart(prefix, size, contentType, filename, encoding, partParams, parentType, id,
            decodeBytes(attachmentDisposition));
      }
    }
  }

  /**
   * Splits 'charset'language'value' at the first and last apostrophe, turns each %XX into one byte
   * and decodes the bytes with the named charset. For example, UTF-8''a%20b gives 'a b'. Without
   * two distinct apostrophes, the whole string is decoded with an empty charset name.
   */
  private String decodeRfc2231(String s) {
    if (StringUtil.isNullOrEmpty(s)) {
      return s;
    }
    int i = s.indexOf("'");
    int j = s.lastIndexOf("'");
    String charset = "";
    if (i != j && i != -1 && j != -1) {
      charset = s.substring(0, i);
      s = s.substring(j + 1);
    }
    if (StringUtil.isNullOrEmpty(s)) {
      return s;
    }

    byte[] indata = StringUtil.encodeCharset(s, charsetConverter.getCharset());
    ByteBuilder bb = new ByteBuilder();
    for (int k = 0; k < indata.length; k++) {
      byte b = indata[k];
      // A '%' needs two characters after it; one nearer the end is copied as a plain byte.
      if (b == '%' && k + 2 < indata.length) {
        String ssb = charsetConverter.decode(indata, k + 1, 2);
        bb.appendByte((byte) (StringUtil.parseHex(ssb) & 0xFF));
        k = k + 2;
      } else {
        bb.appendByte(b);
      }
    }
    return StringUtil.decodeCharset(bb.toArray(), charset);
  }

  /* Handles a raw FETCH response from a server */
  private void fetchResponseHandler() {
    handleFetchResponse(response);
  }

  /**
   * Skips the leading '*', keeps the message number as msgId and skips the FETCH keyword, then
   * reads the item list. In state 50 only the part's MIME headers are read. Otherwise, a line
   * without BODY data is ignored when the fetch option asks for BODY, and any other line becomes
   * one message info.
   */
  private void handleFetchResponse(String rawResponse) {
    if (isUntaggedResponse())
      return;
    fetchResponse = rawResponse;
    TokenReader resp = new TokenReader(StringUtil.toAsciiBytes(rawResponse), false);
    resp.readToken();
    String msgId = decodeBytes(resp.readToken());
    resp.readToken();
    TokenReader items = new TokenReader(resp.readToken(false), true);
    if (state != 50) {
      if (fetchOption.contains(("BODY")) && !rawResponse.contains(("BODY"))) {
        return;
      }
      parseMessageInfo(msgId, items);
    } else
      parseMimeItems(items);
  }

  /**
   * Looks for the BODY[<partId>.MIME] item and takes Content-Transfer-Encoding and the
   * Content-Type charset from it. A later header of the same name overwrites an earlier one.
   * Nothing is stored unless decodeMime is on.
   */
  private void parseMimeItems(TokenReader items) {
    while (true) {
      String optionName = decodeBytes(items.readToken());
      if (optionName.length() <= 0)
        break;
      String value = decodeBytes(items.readToken(false));
      if (decodeMime && optionName.equalsIgnoreCase("BODY[" + partId + ".MIME]")) {
        MimeHeaders hdrs = new MimeHeaders(value);
        for (int j = 0; j < hdrs.getCount(); j++) {
          String partHeader = hdrs.getName(j);
          if (partHeader.equalsIgnoreCase("Content-Transfer-Encoding")) {
            contentTransferEncoding = hdrs.getValue(j);
          } else if (partHeader.equalsIgnoreCase("Content-Type")) {
            Vector<NameValuePair> ctGroup = NameValuePair.parse(hdrs.getValue(j));
            for (int k = 0; k < ctGroup.size(); k++) {
              NameValuePair ctPair = ctGroup.elementAt(k);
              if (ctPair.matchesName("charset")) {
                String name = ctPair.getValue();
                partCharset = name;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Takes the first item whose name starts with BODY as the part's header block. It is kept raw in
   * mimeHeaders and parsed into headerList, which is emptied first so only this part's headers
   * remain.
   */
  private void parseBodyStructureResponse() {
    headerList.clear();
    TokenReader resp = new TokenReader(StringUtil.toAsciiBytes(response));
    resp.readToken();
    decodeBytes(resp.readToken()); // msgno
    resp.readToken();
    TokenReader items = new TokenReader(resp.readToken(false), true);
    String attr;
    while ((attr = decodeBytes(items.readToken())).length() > 0) {
      if (attr.startsWith("BODY")) {
        attr = decodeBytes(items.readToken(false)).trim();
        mimeHeaders = attr;
        parseHeaders(attr);
        break;
      }
    }
  }

  /**
   * Clears the per-message fields before each parsed FETCH line, so a value missing from one
   * message does not carry over from the previous one. rfc822SizeCopy and messageInfos are kept.
   */
  private void resetMessageInfo() {
    uid = "";
    subject = "";
    contentType = "";
    contentEncoding = "";
    inReplyTo = "";
    messageId = "";
    messageFlags = "";
    fromAddress = "";
    senderAddress = "";
    replyToAddress = "";
    envelopeDate = "";
    internalDate = "";
    bodyBuffer = new ByteBuilder();
    bodyText = "";
    gmailMsgId = "";
    threadId = "";
    labels = "";

    headerList.clear();
    rfc822Size = 0;
    addresses = new Vector<EmailAddress>();
    messageParts.clear();
  }

  private void parseMessageInfo(String msgId, TokenReader items) {
    resetMessageInfo();
    // The message number is the default id; a UID item on the same line replaces it.
    uid = msgId;
    byte[] rawValue;
    String attr;
    String value;
    while ((attr = decodeBytes(items.readToken())).length() > 0) {
      rawValue = items.readToken(false);
      value = decodeBytes(rawValue);
      if (attr.equalsIgnoreCase(("UID"))) {
        uid = value;
      } else if (attr.equalsIgnoreCase(("FLAGS"))) {
        messageFlags = nilToEmpty(value);
      } else if (attr.equalsIgnoreCase(("INTERNALDATE"))) {
        internalDate = nilToEmpty(value);
      } else if (attr.equalsIgnoreCase(("RFC822.SIZE"))) {
        rfc822Size = rfc822SizeCopy = parseLongOrZero(value);
      } else if (attr.equalsIgnoreCase(("ENVELOPE"))) {
        parseEnvelope(rawValue);
      } else if (attr.equalsIgnoreCase(("BODY")) || attr.equalsIgnoreCase(("BODYSTRUCTURE"))) {
        parseBodyStructure(rawValue);
      } else if (attr.equalsIgnoreCase(("X-GM-THRID"))) {
        threadId = nilToEmpty(value);
      } else if (attr.equalsIgnoreCase(("X-GM-MSGID"))) {
        this.gmailMsgId = nilToEmpty(value);
      } else if (attr.equalsIgnoreCase(("X-GM-LABELS"))) {
        // Label names are decoded from modified UTF-7 like mailbox names.
        this.labels = decodeMailbox(nilToEmpty(value));
      }
    }
    // One info is recorded for each FETCH line. Fields for items the line did not carry stay
    // empty, and the size stays 0.
    addMessageInfo(uid, subject, envelopeDate, fromAddress, messageFlags, rfc822Size,
        gmailMsgId, threadId, labels);
  }

  /**
   * Reads the UID and any BODY or RFC822 item of a header fetch. Item names are upper-cased before
   * comparison, and the header text is trimmed and parsed line by line.
   */
  private void parseUidFetchResponse() {
    if (isUntaggedResponse())
      return;
    headerList.clear();
    TokenReader resp = new TokenReader(StringUtil.toAsciiBytes(response), false);
    resp.readToken();
    resp.readToken();
    resp.readToken();
    TokenReader items = new TokenReader(resp.readToken(false), true);
    String attr;
    while ((attr = decodeBytes(items.readToken()).toUpperCase()).length() > 0) {
      String val = decodeBytes(items.readToken(false));
      if (attr.equals("UID"))
        uid = val;
      else if (attr.startsWith("BODY") || attr.startsWith("RFC822"))
        parseHeaders(val.trim());
    }
  }

  private void parseHeaders(String headers) {
    // NIL, null or blank header text adds nothing and writes nothing.
    if (headers == null || headers.trim().length() == 0 || headers.trim().equals("NIL"))
      return;
    if (includeHeaders && hasTarget()) {
      // The progress total is the header text length plus 4 for the line endings around the blank
      // line that ends the block.
      streams[1].total = headers.length() + 4;
      onProgress(1);
    }
    // Line endings are made CRLF before splitting, so text with bare LF gives the same lines as
    // text with CRLF.
    String[] headersArray = StringUtil.split(headers.replace("\r\n", "\n").replace("\n", "\r\n"), "\r\n", false);
    int currentProgress = 0;
    for (int i = 0; i < headersArray.length; i++) {
      if (includeHeaders && hasTarget()) {
        try {
          writeDataWithSuffix(StringUtil.encodeCharset(headersArray[i], charsetConverter.getCharset()), CRLF_BYTES);
        } catch (ProtocolException e) {
          this.setError(e);
          setErrorFrom(e);
        }
        currentProgress += headersArray[i].length() + 2;
        fireTransfer(1, currentProgress, headersArray[i] + "\r\n");
      }
      String name = "";
      String value = headersArray[i];
      // A line starting with whitespace is a continuation; it keeps an empty name, and
      // addHeaderField appends it to the previous field. A line starting with ':' becomes a name
      // with an empty value only when IgnoreEmptyHeaderFields is set; otherwise it also gets an
      // empty name.
      if (!Character.isWhitespace(headersArray[i].charAt(0))) {
        int nameIdx = headersArray[i].indexOf(":");
        if (nameIdx > 0) {
          name = value.substring(0, nameIdx);
          value = value.substring(nameIdx + 1);
        } else if (nameIdx == 0 && ignoreEmptyHeaders) {
          nameIdx++;
          name = value.substring(nameIdx).trim();
          value = "";
        }
      }
      String decoded = decodeHeader(value);
      addHeaderField(name, decoded, decoded.equals(value.trim()));
    }
    // The blank line written here ends the header block in the output, so the body written after
    // it is separated as in a message.
    if (includeHeaders && hasTarget()) {
      try {
        writeDataWithSuffix(EMPTY_BYTES, CRLF_BYTES);
      } catch (ProtocolException e) {
        this.setError(e);
        setErrorFrom(e);
      }
      currentProgress += 2;
      fireTransfer(1, currentProgress, "\r\n");
      onLength(1);
    }
  }

  /**
   * Encoding 1 is base64 and is decoded directly. Any other value goes to the shared codec as its
   * format; callers pass 2 for quoted-printable. A codec failure gives an empty array.
   */
  private byte[] decodeContent(int encoding, String input) {
    if (encoding == 1) {
      return StringUtil.decodeBase64(input);
    }

    // quoted-printable is decoded with the shared codec
    utf7Codec.setBase64LineBreak(false);
    utf7Codec.setDecodeBuffer(charsetConverter.encodeBytes(input));
    utf7Codec.setFormat(encoding);
    try {
      utf7Codec.decode();
    } catch (ProtocolException e) {
      return EMPTY_BYTES;
    }
    return utf7Codec.getEncodeBuffer();
  }

  /**
   * Writes one body line. With decodeMime on, a text fetch (state 21) uses the message's encoding
   * only when AutoDecodeText is set, and a part fetch uses the encoding from the part's MIME
   * headers. The bytes go to the file or stream target when one is set, otherwise to bodyBuffer. A
   * transfer event reports the progress passed in.
   */
  private void writePart(String content, int progress) {
    byte[] data = null;
    boolean appendNewLine = true;
    try {
      // check if parts of the message are encoded
      String encoding = "";
      if (decodeMime) {
        if (state == 21)
          encoding = autoDecodeText ? contentEncoding : "";
        else
          encoding = contentTransferEncoding;

      }
      if (encoding != null && encoding.length() > 0) {
        if (encoding.equalsIgnoreCase("quoted-printable")) {
          data = decodeContent(2, content);
          // A quoted-printable line ending in "=" is a soft line break, so no CRLF_BYTES is added after
          // it.
          appendNewLine = !content.endsWith("=");
        }
        else if (encoding.equalsIgnoreCase("base64")) {
          data = decodeContent(1, content);
          // Base64 lines are joined with no CRLF_BYTES, because the line breaks belong to the encoding
          // and not to the data.
          appendNewLine = false;
        }
        else if (encoding.equalsIgnoreCase("7bit") || encoding.equalsIgnoreCase("8bit") ||
            encoding.equalsIgnoreCase("binary")) {
          // nothing to decode; data stays null
        }
        else
          onError(317, "Unknown content encoding \"" + encoding + "\".");
      }
    } catch (ProtocolException ex) {
      setErrorFrom(ex);
      setError(ex);
      return;
    }

    // no encoding to be applied, convert using the proper charset
    if (data == null) {
      // Undecoded lines are turned into bytes with the converter's charset.
      data = charsetConverter.encodeBytes(content);
    }

    // For example, the quoted-printable line 'abc=' decodes to 'abc' and gets no CRLF, so it joins
    // the next line.
    if (appendNewLine) {
      byte[] newdata = new byte[data.length + 2];
      System.arraycopy(data, 0, newdata, 0, data.length);
      System.arraycopy(CRLF_BYTES, 0, newdata, data.length, 2);
      data = newdata;
      // The CRLF is also added to the text, so the transfer event shows the line as it was
      // written.
      content = content + "\r\n";
    }

    if (hasTarget()) {
      try {
        writeDataWithSuffix(data, EMPTY_BYTES);
      } catch (ProtocolException e) {
        setError(e);
        setErrorFrom(e);
      }
    } else {
      // add to input buffer
      bodyBuffer.append(data);

    }
    fireTransfer(1, progress, content);
  }

  /**
   * Handles the FETCH line that carries body data. A trailing {n} gives the literal size, and the
   * literal is then read line by line. Otherwise the body came inline: when the parentheses
   * balance, the last token is the body if it was quoted; when they do not, the whole line is
   * used.
   */
  private void parseFetchItems() {
    if (isUntaggedResponse())
      return;
    // check to see if it has a byte length
    int totalBytesToRead = -1;

    if (response.endsWith("}")) {
      int cntIdx = response.lastIndexOf("{") + 1;
      totalBytesToRead = Integer.parseInt(response.substring(cntIdx, response.length() - 1));
    } else {
      int bracketCount = 0;
      boolean inQuotes = false;
      // Counts '(' and ')' across the line and skips a character escaped with a backslash inside
      // quotes; a balance of 0 means the item list closed on this line.
      for (int i = 0; i < response.length(); i++) {
        if (response.charAt(i) == '"') {
          inQuotes = !inQuotes;
        } else if (inQuotes && response.charAt(i) == '\\') {
          i++;
          continue;
        } else if (response.charAt(i) == '(') {
          bracketCount++;
        } else if (response.charAt(i) == ')') {
          bracketCount--;
        }
      }

      TokenReader t = new TokenReader(StringUtil.toAsciiBytes(response));
      String idRead = decodeBytes(t.lastToken());
      if (bracketCount == 0) {
        if (StringUtil.isNullOrEmpty(idRead)) {
          return;
        }
        int lastIdx = response.lastIndexOf(idRead);
        // The last token is used only when a quote comes right before it, meaning it was a quoted
        // string; otherwise the line holds no body and is ignored.
        if (lastIdx <= 0 || response.charAt(lastIdx - 1) != '"') {
          return;
        }
        response = idRead;
      }
    }

    bodyBuffer = new ByteBuilder();
    // Without includeHeaders, the target file is opened here from offset 0. With it, the caller
    // has already opened the file and written the headers.
    if (hasTarget() && !includeHeaders) {
      try {
        if (fileName.length() != 0)
          openFileAt(0L);
      } catch (ProtocolException e) {
        setError(e);
        setErrorFrom(e);
      }
    }
    streams[1].total = totalBytesToRead;
    onProgress(1);
    // Headers are split off the body only when FetchTextAndHeaders is on and IncludeHeaders is
    // off. With both on, the header lines stay in the body data as written.
    boolean writeHeaders = fetchTextAndHeaders;
    if (fetchTextAndHeaders && includeHeaders) {
      writeHeaders = false;
    }
    if (totalBytesToRead < 0) {
      if (writeHeaders && response.contains("\r\n\r\n")) {
        // write the headers and finish
        int idx = response.indexOf("\r\n\r\n");
        parseHeaders(response.substring(0, idx));
        response = response.substring(idx + 4);
      }
      writePart(response, 0);
    } else {
      int dataRead = 0;
      StringBuilder msgBuff = null;
      if (writeHeaders)
        msgBuff = new StringBuilder();
      // dataRead counts each line plus its CRLF_BYTES. The final line is cut so the total never exceeds
      // the announced literal size. For example, with 10 bytes left and a 15-character line, only
      // 10 characters are kept.
      while (dataRead < totalBytesToRead) {
        // every line read counts with its CRLF_BYTES
        awaitResponse();
        if (response.length() + dataRead > totalBytesToRead) {
          response = response.substring(0, totalBytesToRead - dataRead);
        }
        dataRead += response.length() + 2;
        if (writeHeaders) {
          // build the msgBuffer
          msgBuff.append(response + "\r\n");
          // Lines are buffered until the blank line that ends the headers appears. The text before
          // it is parsed as headers and only what follows is written as body.
          int headerEnd = msgBuff.toString().indexOf("\r\n\r\n");
          if (headerEnd < 0) {
            continue;
          }
          response = msgBuff.toString();
          parseHeaders(response.substring(0, headerEnd));
          response = response.substring(headerEnd + 4);
          // If nothing follows the blank line yet, header splitting ends and the next line is the
          // first written as body.
          if (response.length() <= 0) {
            writeHeaders = false;
            continue;
          }
          writeHeaders = false;

        }
        writePart(response, dataRead);
      }

    }

    onLength(1);
    // Records the charset getMessageBody will use for bodyBuffer: the message charset for a text
    // fetch, or the part charset from its MIME headers for a decoded part fetch.
    if (state == 21 && charset.length() > 0)
      bodyText = charset;
    else if (decodeMime && partCharset.length() > 0)
      bodyText = partCharset;
    else
      bodyText = "";
  }

  /**
   * An ACL line is the mailbox name followed by pairs of user and rights. Each pair fires one
   * event, and nothing is stored.
   */
  private void parseAclResponse() {
    if (isUntaggedResponse()) {
      return;
    }
    TokenReader mbskresp = new TokenReader(StringUtil.toAsciiBytes(response));
    mbskresp.readToken(); // skip *
    mbskresp.readToken(); // skip ACL
    String mailbox = decodeMailbox(decodeBytes(mbskresp.readToken()));
    while (mbskresp.hasMore()) {
      addMailboxAcl(mailbox, decodeBytes(mbskresp.readToken()), decodeBytes(mbskresp.readToken()));
    }
  }

  /**
   * Sends one SASL line and reads the server's reply into response. With checkOk, the reply must
   * be the tagged OK of the last command. Without it, any reply, such as a '+ ' challenge, is
   * accepted as input to the next step.
   */
  private void readTaggedResponse(String line, boolean checkOk) throws ProtocolException {
    onStatus(0, line);
    sendCommand(line, "\r\n");
    onStatus(1, response);
    if (checkOk && !response.startsWith(commandCounter + " OK ")) {
      throw new ProtocolException(311, "IMAP protocol error. " + response + ".");
    }
  }

  /**
   * Builds 'tag operation arg1 arg2', writing "" for an empty argument, and appends '{n}' when
   * literal data follows, n being the byte count of the data in the converter's charset. For LOGIN
   * with masking on, the status event shows asterisks in place of the password, two for an empty
   * one. With forCmd, replies are read until the tagged one.
   */
  private void sendTagged(String operation, String arg1, String arg2, String e, boolean forCmd)
      throws ProtocolException {
    StringBuffer tmpSB = new StringBuffer();
    StringBuffer tmpSBClean = new StringBuffer();
    String tag = String.valueOf(++commandCounter);
    tmpSB.append(tag);
    tmpSB.append(' ');
    tmpSB.append(operation);
    String replaceEmpty = "\"\"";
    if (arg1 != null) {
      tmpSB.append(" ");
      tmpSB.append(arg1.length() > 0 ? arg1 : replaceEmpty);
    }
    if (arg2 != null) {
      tmpSB.append(" ");
      if (operation.equals("LOGIN") && isMaskSensitive()) {
        tmpSBClean.append(tmpSB.toString());
        int arg2Len = arg2.length() > 0 ? arg2.length() : 2;
        for (int i = 0; i < arg2Len; i++)
          tmpSBClean.append('*');
      }
      tmpSB.append(arg2.length() > 0 ? arg2 : replaceEmpty);
    }
    if (e != null) {
      int eLen = charsetConverter.encodeBytes(e).length;
      tmpSB.append(" {");
      tmpSB.append(eLen);
      tmpSB.append("}");
    }
    String clean = tmpSB.toString();
    if (operation.equals("LOGIN") && isMaskSensitive())
      onStatus(0, tmpSBClean.toString());
    else
      onStatus(0, clean);
    writeLine(clean + "\r\n");

    if (forCmd) {
      // The first reply is read before the literal is written, so the server's '+' continuation
      // comes before the data.
      awaitResponse();
    }
    if (e != null) {
      onStatus(1, response);
      onStatus(0, e);
      writeLine(e);
      // The CRLF after the literal ends the command line that announced it.
      writeRaw(CRLF_BYTES);
    }
    while (forCmd) {
      onStatus(1, response);
      // During a SORT, the untagged result becomes the new message set with spaces turned into
      // commas, so '* SORT 3 1 2' gives '3,1,2'. Inside a search, the line is kept in lastResponse
      // instead.
      if (response.startsWith("*")) {
        if (pendingCommand == 30) {
          if (state != 9)
            setMessageSet(response.startsWith("* SORT ") ? response.substring(7).replace(' ',
                ',') : "");
          else
            lastResponse = response;
        } else {
          switch (state) {
            case 9:
              // During a search's per-hit fetches, each FETCH line is parsed as message info.
              // Otherwise the SEARCH or SORT result is kept in lastResponse, skipping EXISTS,
              // RECENT, EXPUNGE and FETCH notices.
              if (pendingCommand == 29) {
                fetchResponseHandler();
              } else {
                if (!isNotifyResponse("FETCH")) {
                  lastResponse = response;
                }
              }
              break;
            case 1:
            case 4:
            case 5:
            case 52:
              parseUntagged();
              break;
            case 15:
            case 16:
              parseListResponse();
              break;
            case 19:
            case 50:
              fetchResponseHandler();
              break;
            case 20:
              parseUidFetchResponse();
              break;
            case 21:
            case 22:
              parseFetchItems();
              break;
            case 31:
              parseAclResponse();
              break;
            case 51:
              parseBodyStructureResponse();
              break;
            case 54:
              capabilities = response;
              break;
            default:
              break;
          }
        }
      } else if (response.startsWith("+")) {
        // A continuation ends the wait only while connecting, where the AUTHENTICATE steps read it
        // as their challenge; in other states it is skipped and reading goes on.
        if (state == 2)
          return;
      } else if (response.startsWith(tag)) {
        // The tagged OK ends the command. Any other tagged reply (NO or BAD) throws with the
        // server's text.
        if (response.startsWith(tag + " OK ")) {
          return;
        } else {
          throw new ProtocolException(311, "IMAP protocol error. " + response + ".");
        }
      }
      awaitResponse();
    }
  }

  /**
   * These wrappers all send the command and wait for its tagged reply; they differ only in which
   * arguments they pass on.
   */
  private void sendSimple(String operation) throws ProtocolException {
    sendWithData(operation, null, null, null);
  }

  private void sendWithArg(String operation, String arg1) throws ProtocolException {
    sendWithData(operation, arg1, null, null);
  }

  private void sendWithArgs(String operation, String arg1, String arg2) throws ProtocolException {
    sendWithData(operation, arg1, arg2, null);
  }

  private void sendWithData(String operation, String arg1, String arg2, String data)
      throws ProtocolException {
    sendTagged(operation, arg1, arg2, data, true);
  }

  /**
   * Writes DONE and moves to state 55, where fireDataInEvent waits for the IDLE command's tagged
   * reply and sets the state back to 0. With waitForEnd, the caller blocks until then and closes
   * the connection if startIdle opened it. From the event callback it returns at once.
   */
  private void endIdle(boolean waitForEnd) throws ProtocolException {
    setReadEnabled(false);
    state = 55;
    writeLine("DONE\r\n");
    onStatus(0, "DONE");
    setReadEnabled(true);
    while (state != 0 && waitForEnd) {
      waitForPendingData();
    }
    if (wasConnected && waitForEnd) {
      try {
        doConnect(false);
      } catch (ProtocolException ignored) {}
    }
  }

  void checkSelected() throws ProtocolException {
    // mailboxSelected is set by SELECT and EXAMINE and cleared when the connect action opens a new
    // connection.
    if (!mailboxSelected)
      throw new ProtocolException(314, "Please select a mailbox first.");
  }

  private void checkMessageSet() throws ProtocolException {
    // When sort criteria are set, a SORT runs first and replaces the message set with its result,
    // so the emptiness check applies to the sorted set.
    sortMessages();
    if (messageSet.length() == 0) {
      throw new ProtocolException(315, "MessageSet cannot be empty for this Action.");
    }
  }

  private String parenthesize(String messageFlags) {
    // For example, \Seen becomes (\Seen), while text that already starts with '(' is passed
    // through unchanged.
    return messageFlags.startsWith("(") ? messageFlags : "(" + messageFlags + ")";
  }

  /**
   * Returns the fetch option, with UID added before its closing parenthesis when
   * AlwaysReturnUIDs is set and the option does not already ask for it.
   */
  private String getFetchOptionsWithUid() {
    if (!alwaysReturnUids)
      return fetchOption;
    if (fetchOption.indexOf("UID") != -1)
      return fetchOption;

    String noCloser = fetchOption;
    if (noCloser.endsWith(")"))
      noCloser = noCloser.substring(0, noCloser.length() - 1);

    // For example, '(FLAGS ENVELOPE)' becomes '(FLAGS ENVELOPE UID)'. An option with no closing
    // parenthesis simply gets ' UID)' appended.
    return noCloser + " UID)";
  }

  /**
   * True when no action is running (state 0), not when the server is in IMAP IDLE.
   */
  public boolean isIdle() {
    return state == 0;
  }

  /** Connects (and logs in) or logs out and disconnects. */
  public void setConnected(boolean connected) throws ProtocolException {
    if (connected) {
      connect();
    } else {
      disconnect();
    }
  }

  private static int countTokens(String s) {
    // A null string counts as empty and gives 0, which addGmailLabels rejects.
    TokenReader reader = new TokenReader(StringUtil.toBytes(s == null ? "" : s));
    int n = 0;
    while (reader.hasMore() && reader.readToken().length > 0) {
      n++;
    }
    return n;
  }

  public void doAction(int action) throws ProtocolException {
    runAction(action);
  }

  @Override
  void updateSslAuthMode() {
    this.sslAuthMode = 3;
  }

  private void runAction(int action) throws ProtocolException {
    runActionWithArg(action, "");
  }

  /**
   * Runs one action. It claims the client under syncObject, connects first when needed and sends
   * the action's commands. Its finally block returns to state 0, throws any error recorded during
   * the action and closes streams after body fetches.
   */
  private void runActionWithArg(int action, String arg) throws ProtocolException {
    // Action 0 only interrupts a pending wait and needs no free client.
    if (action == 0) {
      interruptWait();
      return;
    }

    // state must be idle to perform a task.
    synchronized (syncObject) {
      if (state != 0 && action != 0 && state != 52)
        throw new ProtocolException(312, "Busy performing current action.");
      // While an IDLE sent through sendCommand (action 52) runs, any further action only writes
      // DONE to end it and returns without running.
      if (state == 52) {
        writeLine("DONE\r\n");
        onStatus(0, "DONE");
        return;
      }
      resetWaiter();
      // Every action except connect and disconnect connects first. That nested call finishes and
      // returns the state to 0 before this one sets it, so the busy check has already passed.
      if (!isConnected() && action != 2 && action != 3)
        runAction(2);
      state = action;
      pendingCommand = 0;
    }

    try {
      switch (action) {
        case 1:
          sendSimple("NOOP");
          break;

        case 2: {
          if (!isConnected()) {
            onStatus(2, "Connecting to IMAP server.");
            capabilities = "";
            mailboxSelected = false;

            finishSend();

            int sslMode = getSslMode();
            boolean starttlsSent = false;
            // SSL mode 0 starts TLS at once on a port other than 143 and falls into mode 2 on 143.
            // Mode 2 reads the greeting, sends STARTTLS and then starts TLS. Mode 1 starts TLS at
            // once. Other modes stay plain.
            switch (sslMode) {
              case 0:
                if (getRemotePort() != 143) {
                  startSslDefault();
                  break;
                }
                // on the standard port, negotiate TLS with STARTTLS
              case 2:
                awaitResponse();
                onStatus(1, response);
                sendSimple("STARTTLS");
                startSslDefault();
                starttlsSent = true;
                break;
              case 1:
                startSslDefault();
                break;
              default:
                break;
            }
            // The greeting is read here unless it was already read before STARTTLS.
            if (!starttlsSent) {
              awaitResponse();
              onStatus(1, response);
            }

          }
          String challenge;
          // The value of lineLength selects the login exchange; the case comments name each one.
          switch (lineLength) {
            case 0: // plain
              sendWithArgs("LOGIN", TokenReader.quote(userName, true),
                  TokenReader.quote(password, false));
              break;
            case 1: // cram-md5
              sendSimple("AUTHENTICATE CRAM-MD5");
              // The challenge after '+ ' is base64-decoded and answered with a CRAM-MD5 response
              // built from the user name and password, which must get the tagged OK.
              readTaggedResponse(StringUtil.bytesToString(cramMd5Response(
                  StringUtil.decodeBase64(response.substring(response.indexOf(" ") + 1)), userName,
                  password)), true);
              break;
            case 2: // NTLM
              sendSimple("AUTHENTICATE NTLM");
              challenge = buildNtlmAuthHeader("NTLM", userName, password, getRemoteHost(), "");
              readTaggedResponse(challenge, false);
              // The second NTLM message is built from the server's challenge, taken as the reply
              // text from its first space on.
              challenge =
                  buildNtlmAuthHeader("NTLM", userName, password, getRemoteHost(),
                      response.substring(response.indexOf(" ")));
              readTaggedResponse(challenge, true);
              break;
            case 3:
            case 4: {
              sendSimple("AUTHENTICATE PLAIN");
              PlainAuth auth = new PlainAuth();
              auth.setIndex(1);
              challenge = auth.buildResponse(userName, password, authorizationId);
              readTaggedResponse(challenge, true);
              break;
            }
            // DIGEST-MD5 takes two rounds. First the computed response is sent with its line
            // breaks removed, then an empty line confirms, and that line must get the tagged OK.
            case 5: {
              DigestAuth digestAuth = new DigestAuth();
              digestAuth.setStep(1);
              digestAuth.setDigestUri("imap/" + getHost());
              sendSimple("AUTHENTICATE DIGEST-MD5");
              String digestChallenge = response.substring(response.indexOf(" ") + 1);
              digestAuth.processChallenge(digestChallenge);
              readTaggedResponse(digestAuth.computeResponse(userName, password, authorizationId)
                  .replaceAll("\r\n", ""), false);
              readTaggedResponse("", true);
              break;
            }
            case 6: { // GSSAPI (kerberos)
              sendSimple("AUTHENTICATE GSSAPI");
              String gssSpn = getKerberosSpn();
              // Without a configured service name, IMAP4/ plus the remote host is used.
              if (gssSpn == null || gssSpn.length() == 0)
                gssSpn = "IMAP4/" + getRemoteHost();
              challenge = buildNtlmAuthHeader("Kerberos", userName, password, gssSpn, "");
              readTaggedResponse(challenge, false);
              readTaggedResponse(buildDigestSignature(
                  response.substring(response.indexOf(" ") + 1), userName), true);
              break;
            }
            case 7: { // XOAuth2
              XOAuth2Auth authenticator = new XOAuth2Auth();
              authenticator.setIndex(1);
              sendWithArg("AUTHENTICATE XOAUTH2",
                  authenticator.buildResponse(userName, password, authorizationId));
              // A '+ ' reply to XOAUTH2 carries a base64 error text. It is decoded for the
              // exception message, and a bare line is sent to finish the exchange before throwing.
              if (response.startsWith("+ ")) {
                String err =
                    StringUtil.bytesToString(StringUtil.decodeBase64(response.substring(2).trim()));
                readTaggedResponse("\r\n", false);
                throw new ProtocolException(311,
                    "IMAP protocol error.  Invalid SASL XOAUTH2 credentials. " + err + ".");
              }
              break;
            }
            default:
              break;
          }
          break;
        }

        case 3:
          // LOGOUT is sent only while connected, and the socket is then closed with
          // doConnect(false).
          if (isConnected()) {
            sendSimple("LOGOUT");
            onStatus(2, "Forcing disconnection from IMAP server.");
            doConnect(false);
          }
          break;

        // Flags, counts and UIDVALIDITY are cleared, so the values after SELECT come only from
        // this mailbox's untagged replies.
        case 4:
          selectedFlags = "";
          recentCount = 0;
          existsCount = 0;
          uidValidity = "";
          sendWithArg("SELECT", encodeMailbox(mailboxName));
          // mailboxSelected is set only after the tagged OK, because a failed SELECT throws out of
          // sendWithArg first.
          mailboxSelected = true;
          break;

        case 5:
          selectedFlags = "";
          recentCount = 0;
          existsCount = 0;
          sendWithArg("EXAMINE", encodeMailbox(mailboxName));
          mailboxSelected = true;
          break;

        case 6:
          sendWithArg("CREATE", encodeMailbox(mailboxName));
          break;

        case 7:
          sendWithArg("DELETE", encodeMailbox(mailboxName));
          break;

        case 8:
          sendWithArgs("RENAME", encodeMailbox(mailboxName), encodeMailbox(renameTo));
          break;

        case 9: {
          checkSelected();
          lastResponse = "";
          messageInfos.clear();

          String cmdArg = this.searchCriteria;
          String cmdWithArg;
          // With sort criteria, SORT is sent instead, using the converter charset or UTF-8, and
          // ALL when no criteria were given. Gmail search terms are added only to a plain SEARCH.
          if (sortCriteria.length() > 0) {
            String searchCharset = getCharset();
            if (searchCharset.length() == 0) {
              searchCharset = "UTF-8";
            }
            cmdWithArg = "SORT (" + sortCriteria + ") " + searchCharset;
            if (cmdArg.length() == 0)
              cmdArg = "ALL";
          } else {
            cmdWithArg = "SEARCH";
            cmdArg = addGmailSearchCriteria(cmdArg);
          }
          // The UID prefix is used in UID mode or with AlwaysReturnUIDs, so the hits, and the
          // fetches that follow, use UIDs.
          sendWithArg(uidMode || alwaysReturnUids ? "UID " + cmdWithArg : cmdWithArg, cmdArg);
          // List-only mode clears the current-message fields and records each hit as an info that
          // has only its id. The first two tokens of lastResponse, '*' and SEARCH or SORT, are
          // skipped.
          if (fetchAfterSearch) {
            labels = "";
            threadId = "";
            gmailMsgId = "";
            internalDate = "";
            envelopeDate = "";
            replyToAddress = "";
            senderAddress = "";
            fromAddress = "";
            messageFlags = "";
            messageId = "";
            inReplyTo = "";
            uid = "";
            contentEncoding = "";
            contentType = "";
            subject = "";
            setMessageBody("");
            rfc822Size = 0;
            headerList.clear();
            addresses.clear();

            TokenReader tr = new TokenReader(StringUtil.toAsciiBytes(lastResponse));
            tr.readToken();
            tr.readToken();
            String thisUid = "";
            while ((thisUid = decodeBytes(tr.readToken())).length() > 0) {
              uid = thisUid;
              addMessageInfo(thisUid, "", "", "", "", 0L, "", "", "");
            }
            uid = "";
          } else {
            // fetch the information of every message found
            TokenReader tr = new TokenReader(StringUtil.toAsciiBytes(lastResponse));
            tr.readToken();
            tr.readToken();
            // Otherwise each hit is fetched with its own FETCH, and pendingCommand 29 sends those
            // replies to the message info parser. An empty result sends nothing.
            pendingCommand = 29;
            String cmd = !uidMode && !alwaysReturnUids ? "FETCH" : "UID FETCH";
            String thisUid = "";
            while ((thisUid = decodeBytes(tr.readToken())).length() > 0) {
              sendWithArgs(cmd, thisUid, fetchOption);
            }
          }
          break;
        }

        case 10: {
          checkSelected();
          String message = "";
          // The message is the formatted headers, a blank line and the body, and it is sent as a
          // literal after the server's continuation.
          if (headerList.size() > 0) {
            message = formatHeaders(true) + "\r\n";
          }
          message += getMessageBody();

          String flags = null;
          if (messageFlags != null && messageFlags.length() > 0) {
            flags = parenthesize(messageFlags);
          }
          // Flags and date share the second argument. For flags \Seen and a date, it becomes
          // (\Seen) followed by the quoted date, with quotes added only where they are missing.
          if (appendDateTime != null && appendDateTime.length() > 0) {
            if (flags != null && flags.length() > 0) {
              flags = flags + " ";
            } else {
              flags = "";
            }
            if (!appendDateTime.startsWith("\"")) {
              flags += "\"";
            }
            flags += appendDateTime;
            if (!appendDateTime.endsWith("\"")) {
              flags += "\"";
            }
          }
          sendWithData("APPEND", encodeMailbox(mailboxName), flags, message);
          break;
        }

        case 11:
          checkSelected();
          checkMessageSet();
          sendWithArgs(uidMode ? "UID COPY" : "COPY", messageSet, encodeMailbox(mailboxName));
          break;

        case 12:
          checkSelected();
          sendSimple("CHECK");
          break;

        case 13:
          checkSelected();
          sendSimple("EXPUNGE");
          break;

        case 14:
          checkSelected();
          sendSimple("CLOSE");
          break;

        // Only LIST empties mailboxes first; LSUB results are appended to what the list already
        // holds.
        case 15:
          mailboxes.clear();
          // The empty reference "" makes MailboxName the pattern that mailbox names are matched
          // against.
          sendWithArg("LIST \"\"", encodeMailbox(mailboxName));
          break;

        case 16:
          sendWithArg("LSUB \"\"", encodeMailbox(mailboxName));
          break;

        case 17:
          sendWithArg("SUBSCRIBE", encodeMailbox(mailboxName));
          break;

        case 18:
          sendWithArg("UNSUBSCRIBE", encodeMailbox(mailboxName));
          break;

        case 19: {
          // Results are cleared before the checks, so a failed check still leaves the lists empty.
          messageInfos.clear();
          resetMessageInfo();
          checkSelected();
          checkMessageSet();
          String profileNoCloser = getFetchOptionsWithUid();
          sendWithArgs(uidMode ? "UID FETCH" : "FETCH", messageSet,
              profileNoCloser);
          break;
        }

        case 20: {
          checkSelected();
          checkMessageSet();
          // PeekMode chooses BODY.PEEK[HEADER] over RFC822.HEADER. With AlwaysReturnUIDs, the
          // request becomes a list that also asks for UID.
          String headerReq = peekMode ? "BODY.PEEK[HEADER]" : "RFC822.HEADER";
          if (alwaysReturnUids)
            headerReq = "(" + headerReq + " UID)";
          sendWithArgs((uidMode ? "UID FETCH" : "FETCH"), messageSet, headerReq);
          break;
        }

        case 21: {
          checkSelected();
          checkMessageSet();

          String request;
          // With no byte range, FetchTextAndHeaders chooses the whole message over the text alone,
          // and PeekMode chooses the BODY.PEEK form.
          if (partStart <= 0 && partEnd <= 0) {
            if (fetchTextAndHeaders) {
              request = peekMode ? "BODY.PEEK[]" : "RFC822";
            } else {
              request = peekMode ? "BODY.PEEK[TEXT]" : "RFC822.TEXT";
            }
          } else {
            // A byte range becomes a partial fetch '<offset.count>', where the 1-based PartStart
            // becomes a 0-based offset. PartStart 11 and PartEnd 20 give <10.10>. With no PartEnd,
            // lineLength is used as the count.
            request =
                "BODY.PEEK[]<" + (partStart == 0L ? 0L : partStart - 1L) + "."
                    + (partEnd > 0L ? partEnd - partStart + 1L : lineLength) + ">";
          }
          if (alwaysReturnUids) {
            request = "(" + request + " UID)";
          }
          sendWithArgs(uidMode ? "UID FETCH" : "FETCH", messageSet, request);
          break;
        }

        case 22: {
          checkSelected();
          // A part fetch needs a part id, and PartEnd must not be below PartStart.
          if (partId.length() == 0 || partEnd < partStart) {
            throw new ProtocolException(315, "A valid PartId is required for this Action.");
          }
          String partReq = "BODY" + (peekMode ? ".PEEK" : "") + "[" + partId + "]";
          if (partStart > 0 || partEnd > 0) {
            partReq +=
                "<" + (partStart == 0L ? 0L : partStart - 1L) + "."
                    + (partEnd > 0L ? partEnd - partStart + 1L : lineLength) + ">";
          }
          sendWithArgs(uidMode ? "UID FETCH" : "FETCH", messageSet, partReq);
          break;
        }

        case 23:
        case 24:
        case 25:
          checkSelected();
          checkMessageSet();
          sendWithArgs(uidMode ? "UID STORE" : "STORE", messageSet, flagsArgument(action));
          break;

        case 26:
          checkSelected();
          checkMessageSet();
          // With a gmail profile and sequence numbers, MOVE is used. Otherwise the move is a COPY
          // followed by marking the source messages \Deleted, and they stay until expunged.
          if (profile.contains("gmail") && !uidMode) {
            sendWithArgs("MOVE", messageSet, encodeMailbox(mailboxName));
          } else {
            sendWithArgs(uidMode ? "UID COPY" : "COPY", messageSet, encodeMailbox(mailboxName));
            sendWithArgs(uidMode ? "UID STORE" : "STORE", messageSet, "+FLAGS (\\Deleted)");
          }
          break;

        case 27:
          checkSelected();
          checkMessageSet();
          sendWithArgs(uidMode ? "UID STORE" : "STORE", messageSet, "+FLAGS (\\Deleted)");
          break;

        case 28:
          sendSimple(idleCommand);
          break;

        case 31:
          sendWithArg("GETACL", encodeMailbox(mailboxName));
          break;

        case 32:
          sendWithArgs("DELETEACL", encodeMailbox(mailboxName), aclUser);
          break;

        case 33:
          sendWithArgs("SETACL", encodeMailbox(mailboxName), aclUser + " " + aclRights);
          break;

        case 50: {
          checkSelected();
          if (partId.length() == 0 || partEnd < partStart) {
            throw new ProtocolException(315, "A valid PartId is required for this Action.");
          }
          String req = "BODY" + (peekMode ? ".PEEK" : "") + "[" + partId + ".MIME]";
          sendWithArgs(uidMode ? "UID FETCH" : "FETCH", messageSet, req);
          break;
        }

        case 51: {
          checkSelected();
          checkMessageSet();
          mimeHeaders = "";
          // The arg passed to runActionWithArg is the part whose MIME header block is requested.
          String partreq = "BODY" + (peekMode ? ".PEEK" : "") + "[" + arg + ".MIME]";
          sendWithArgs(uidMode ? "UID FETCH" : "FETCH", messageSet, partreq);
          break;
        }

        // The read timeout is set to 0 while IDLE waits for its tagged reply. The previous timeout
        // and masterThread are put back in the finally block even if sending fails.
        case 52: {
          int inputTimeout = getTimeout();
          setTimeout(0);
          Thread origThread = this.masterThread;
          popThread();
          try {
            sendSimple("IDLE");
          } finally {
            setTimeout(inputTimeout);
            pushThread(origThread);
          }
          break;
        }

        case 54:
          sendSimple("CAPABILITY");
          break;

        default:
          break;
      }
    } finally {
      synchronized (syncObject) {
        state = 0;
        popThread();
        pendingCommand = 0;
        // An error recorded during the action is thrown here, after the state is back to 0. Error
        // code 201 also closes the connection first.
        if (error != null) {
          if (error.getErrorCode() == 201) {
            try {
              doConnect(false);
            } catch (ProtocolException e) {
            }
          }
          throwPendingError();
        }
        // Body fetches may have opened a file, which is closed here even when the action fails.
        if (action == 21 || action == 22) {
          closeStreams();
        }
      }
    }
  }

  /**
   * STORE argument: replace (23), add "+" (24) or remove "-" (25). When a Gmail label operation
   * has set storeItem, the X-GM-LABELS item and labels take the place of FLAGS.
   */
  private String flagsArgument(int action) {
    // For example, action 24 with flags \Seen gives +FLAGS (\Seen), and action 23 gives FLAGS
    // (\Seen) with no prefix.
    String prefix = action == 24 ? "+" :
        action == 25 ? "-" :
            "";
    return storeItem.length() == 0 ? prefix + "FLAGS " + parenthesize(messageFlags) : prefix +
        storeItem + " " + parenthesize(storeItemValue);
  }

  /**
   * The name is quoted first and then converted to modified UTF-7 when that is enabled. An I/O
   * failure of the codec becomes a ProtocolException.
   */
  private String encodeMailbox(String mailboxName) throws ProtocolException {
    String result = TokenReader.quote(mailboxName, true);
    if (utf7Enabled) {
      try {
        result = utf7Codec.encodeModifiedUtf7(result);
      } catch (IOException e) {
        throw new ProtocolException(e);
      }
    }
    return result;
  }

  /**
   * Mailbox and label names from the server are decoded back from modified UTF-7 when that is
   * enabled; otherwise they are returned as received.
   */
  private String decodeMailbox(String mailboxName) throws ProtocolException {
    if (utf7Enabled) {
      try {
        mailboxName = utf7Codec.decodeModifiedUtf7(mailboxName);
      } catch (IOException e) {
        throw new ProtocolException(e);
      }
    }
    return mailboxName;
  }

  /**
   * Sends SORT over the message set, or else the search criteria, or else ALL, with parentheses
   * put back around the criteria. For DATE and set 1:5, it sends 'SORT (DATE) UTF-8 1:5'.
   * pendingCommand 30 makes sendTagged replace the message set with the sorted result.
   */
  private void sortMessages() throws ProtocolException {
    if (sortCriteria.length() > 0) {
      checkSelected();
      lastResponse = "";
      String sortStr = (getSortCriteria().startsWith("(") ? "" : "(") + sortCriteria
          + (!getSortCriteria().endsWith(")") ? ")" : "");
      String charset = getCharset().length() > 0 ? getCharset() : "UTF-8";
      String args = getMessageSet().length() > 0 ? messageSet : (searchCriteria.length() > 0
          ? searchCriteria : "ALL");
      pendingCommand = 30;
      sendWithArg(uidMode ? "UID SORT" : "SORT", sortStr + " " + charset + " " + args);
      pendingCommand = 0;
    }
  }

  String formatHeaders(boolean forSend) {
    String res = "";
    for (int i = 0; i < headerList.size(); i++) {
      HeaderField hf = headerList.elementAt(i);
      if (forSend) {
        // For sending, each value is encoded with the converter's charset and folded at 72
        // columns; otherwise 'name: value' lines are joined as stored.
        res += charsetConverter.encodeWithCharset(hf.getName() + ": ", hf.getValue(), 72) + "\r\n";
      } else {
        res += hf.getName() + ": " + hf.getValue() + "\r\n";
      }
    }
    return res;
  }

  private String decodeHeader(String value) {
    // NIL and null give an empty string. With AutoDecodeHeaders on, the value goes through the
    // converter's header decoding and is then unfolded.
    value = nilToEmpty(value);
    if (value.length() <= 0) {
      return "";
    }
    return autoDecodeHeaders ? MimeHeaders.unfold(charsetConverter.decodeHeader(value)) : value;
  }

  public void setMessage(byte[] b) {
    setMessageBytes(b, true);
  }

  public void setMessageBytes(byte[] b, boolean resetTextBody) {
    bodyBuffer.set(b);
    // With resetTextBody false, bodyText keeps the fetched charset, so getMessageBody still
    // decodes the new bytes with it.
    if (resetTextBody)
      bodyText = "";
  }

  public byte[] getBytes() {
    return bodyBuffer.toArray();
  }

  /**
   * Extends the base event to drive IDLE. In state 53, each complete response goes to the idle
   * listener, which can ask to stop by setting callDone[0]. In state 55, lines are passed on until
   * the tagged IDLE reply arrives; a reply other than OK records an error, and the state returns
   * to 0.
   */
  @Override
  public void fireDataInEvent(byte[] message, boolean text) {
    super.fireDataInEvent(message, text);
    switch (state) {
      case 53:
        if (response != null) {
          boolean[] callDone = {false};
          try {
            fireIdle(response, callDone);
          } finally {
            // The response is cleared after handling, so the same line is not passed to the
            // listener again by the next data event.
            response = null;
            if (callDone[0]) {
              endIdle(false);
            } else {
              setReadEnabled(true);
            }
          }
        }
        break;
      case 55:
        if (response != null) {
          if (response.startsWith(idleTag + " ")) {
            onStatus(1, response);
            if (!response.startsWith(idleTag + " OK ")) {
              setError(new ProtocolException(311, "IMAP protocol error. " + response + "."));
            }
            idleTag = "";
            state = 0;
          } else {
            boolean[] callDone = {false};
            fireIdle(response, callDone);
            setReadEnabled(true);
          }
          response = null;
        }
        break;

      default:
        break;
    }
    // When a read range limit is active, it is reduced by the bytes received, and reading pauses
    // once the literal is in (a block may carry more than the literal; that stays buffered).
    if (rangeLimit > 0) {
      // For example, a rangeLimit of 4096 and a 4000-byte block leave 96, and the next block
      // brings it to zero or below, which stops reading.
      rangeLimit = rangeLimit - message.length;
      if (rangeLimit <= 0) {
        setReadEnabled(false);
      }
    }
  }

  public void fireIdle(String message, boolean[] callDone) {
    MailEventListener listener = this.listener;
    if (listener != null) {
      listener.fireIdleInfo(message, callDone);
    }
  }

  @Override
  public void fireConnectionStatusEvent(String connectionEvent, int statusCode, String description,
      String extra) {
    MailEventListener listener = this.listener;
    if (listener != null) {
      listener.fireConnectionStatus(connectionEvent, statusCode, description);
    }
  }

  @Override
  public void onProgress(int direction) {
    MailEventListener listener = this.listener;
    if (listener != null) {
      listener.fireStartTransfer(direction);
    }
  }

  @Override
  public void onLength(int direction) {
    MailEventListener listener = this.listener;
    if (listener != null) {
      listener.fireEndTransfer(direction);
    }
  }

  public void fireHeader(String field, String value) {
    MailEventListener listener = this.listener;
    if (listener != null) {
      listener.fireHeader(field, value);
    }
  }

  /**
   * A nameless line extends the last field, and a named line adds a field only while the list is
   * below headerLimit; -1 means no limit. The header event fires even for lines the limit keeps
   * out of the list.
   */
  private void addHeaderField(String name, String value, boolean unchanged) {
    if (name.length() == 0 && headerList.size() > 0
        && (headerLimit == -1 || headerList.size() <= headerLimit)) {
      headerList.lastElement().appendValue(value);
    } else if (name.length() > 0 && (headerLimit == -1 || headerList.size() < headerLimit)) {
      headerList.addElement(new HeaderField(name, value));
    }
    fireHeader(name, value);
  }

  @Override
  public void onStatus(int direction, String message) {
    // Every status line updates the poll time as well as firing the trail event.
    updatePollTime();
    MailEventListener listener = this.listener;
    if (listener != null) {
      listener.firePITrail(direction, message);
    }
  }

  public void addMailboxAcl(String mailbox, String user, String rights) {
    MailEventListener listener = this.listener;
    if (listener != null) {
      listener.fireMailboxACL(mailbox, user, rights);
    }
  }

  public void addMailbox(String mailbox, String separator, String flags) {
    int limit = this.mailboxLimit;
    // The listener event fires whether or not the mailbox was stored under MailboxLimit.
    if (limit == -1 || limit > 0 && getMailboxCount() < this.mailboxLimit) {
      MailboxEntry entry = new MailboxEntry(mailbox, separator, flags);
      mailboxes.addElement(entry);
    }
    MailEventListener listener = this.listener;
    if (listener != null) {
      listener.fireMailboxList(mailbox, separator, flags);
    }
  }

  public void addMessageInfo(String messageId, String subject, String messageDate, String from,
      String flags, long size, String gmailMessageId, String gmailThreadId, String gmailLabels) {
    // The Gmail ids and labels also become the current values that the Gmail config entries read.
    this.gmailMessageId = gmailMessageId;
    this.gmailThreadId = gmailThreadId;
    this.gmailLabels = gmailLabels;
    int limit = this.messageInfoLimit;
    if (limit == -1 || limit > 0 && getMessageInfoCount() < this.messageInfoLimit) {
      RemoteFileInfo info = new RemoteFileInfo(messageId, subject, messageDate, from, flags, size,
          gmailMessageId, gmailThreadId, gmailLabels);
      messageInfos.addElement(info);
    }
    MailEventListener listener = this.listener;
    // While fetchingInfo is set, the info is stored but no event fires.
    if (listener != null && !fetchingInfo) {
      listener.fireMessageInfo(messageId, subject, messageDate, from, flags, size);
    }
  }

  public void addMessagePart(String partId, long size, String contentType, String filename,
      String contentEncoding, String parameters, String multipartMode, String contentId,
      String contentDisposition) {
    int limit = this.partLimit;
    // The part is stored only within MessagePartLimit, and its event is held back while
    // fetchingInfo is set.
    if (limit == -1 || limit > 0 && getMessagePartCount() < this.partLimit) {
      MessagePart2 part = new MessagePart2(partId, size, contentType, filename, contentEncoding,
          parameters, multipartMode, contentId, contentDisposition);
      messageParts.addElement(part);
    }
    MailEventListener listener = this.listener;
    if (listener != null && !fetchingInfo) {
      listener.fireMessagePart(partId, size, contentType, filename, contentEncoding, parameters,
          multipartMode, contentId, contentDisposition);
    }
  }

  public void fireTransfer(int direction, int bytesTransferred, String text) {
    MailEventListener listener = this.listener;
    if (listener != null) {
      long transferred = bytesTransferred;
      // The percentage comes from the total set on the same direction's stream before the transfer
      // started.
      listener.fireTransfer(direction, transferred, streams[direction].computePercent(transferred), text);
    }
  }

  private byte[] nilOrData(byte[] fileName) {
    // Returns the bytes unchanged unless they decode to NIL or to nothing, in which case it
    // returns an empty array.
    return nilToEmpty(decodeBytes(fileName)).equals("") ? EMPTY_BYTES : fileName;
  }

  private String nilToEmpty(String b) {
    return b == null || b.equalsIgnoreCase("NIL") ? "" : b;
  }

  /**
   * Checks whether the server announces the given capability, asking for the capabilities
   * first if they are not known yet.
   */
  private boolean hasCapability(String capability) {
    // Capabilities are fetched once per connection, since connect clears them. A name matches only
    // as a whole word between spaces or at the end, so 'IDLE' matches '... IDLE' but not a longer
    // name that contains it.
    if (capabilities.length() == 0)
      doAction(54);
    return capabilities.contains(" " + capability + " ") ||
        capabilities.endsWith(" " + capability);
  }

  /**
   * Adds the given Gmail labels to the messages in MessageSet.
   * 
   * @throws ProtocolException
   */
  public void addGmailLabels(String gmailLabels) throws ProtocolException {
    // Labels are sent as X-GM-LABELS in a +STORE. storeItem is cleared in the finally block, so
    // later flag stores use FLAGS again even if this one fails.
    if (countTokens(gmailLabels) == 0) {
      throw new ProtocolException(630, "Labels should not be empty.");
    }
    this.gmailLabels = gmailLabels;
    this.storeItem = "X-GM-LABELS";
    this.storeItemValue = gmailLabels;
    try {
      addFlags(getMessageFlags());
    } finally {
      this.storeItem = "";
      this.storeItemValue = "";
    }
  }

  /**
   * Replace Gmail message labels with GmailLabels.
   * 
   * @throws ProtocolException
   */
  public void resetGmailLabels() throws ProtocolException {
    // A STORE without a prefix replaces the labels of MessageSet with GmailMessageLabels.
    storeItem = "X-GM-LABELS";
    storeItemValue = gmailLabels;
    try {
      storeFlags();
    } finally {
      storeItem = "";
      storeItemValue = "";
    }
  }

  /**
   * Unset Gmail message labels in GmailLabels.
   * 
   * @throws ProtocolException
   */
  public void unsetGmailLabels() throws ProtocolException {
    // A -STORE removes the labels in GmailMessageLabels from MessageSet.
    storeItem = "X-GM-LABELS";
    storeItemValue = gmailLabels;
    try {
      removeFlags();
    } finally {
      storeItem = "";
      storeItemValue = "";
    }
  }

  public void setProfile(String profile) {
    this.profile = profile;
    // Any profile containing 'gmail' adds the Gmail message id, thread id and label items to the
    // fetch option. An empty profile restores the default option, and any other value throws.
    if (profile.contains("gmail")) {
      fetchOption =
          "(FLAGS INTERNALDATE RFC822.SIZE ENVELOPE BODYSTRUCTURE X-GM-MSGID X-GM-THRID X-GM-LABELS)";
    } else if (!StringUtil.isNullOrEmpty(this.profile)) {
      throw new ProtocolException(202, "Invalid Profile value: " + profile);
    } else {
      fetchOption = "(FLAGS INTERNALDATE RFC822.SIZE ENVELOPE BODYSTRUCTURE)";
    }
  }

  /**
   * Appends X-GM-RAW with the raw query in quotes, then X-GM-MSGID, X-GM-THRID and X-GM-LABELS for
   * each filter that is set, each separated by a space. One enclosing pair of parentheses is
   * stripped from the labels. For criteria UNSEEN and raw query has:attachment, the result is
   * UNSEEN X-GM-RAW "has:attachment".
   */
  private String addGmailSearchCriteria(String cmdArg) {
    if (this.profile.contains("gmail")) {
      int length = this.gmailRawQuery.length();
      if (length > 0) {
        cmdArg +=
            ((cmdArg.length() > 0 && !cmdArg.endsWith(" ")) ? " " : "") + "X-GM-RAW " + "\"" +
                this.gmailRawQuery + "\"";
      }
      if (gmailMessageIdFilter.length() > 0) {
        cmdArg +=
            ((cmdArg.length() > 0 && !cmdArg.endsWith(" ")) ? " " : "") + "X-GM-MSGID " +
                this.gmailMessageIdFilter;
      }
      if (gmailThreadIdFilter.length() > 0) {
        cmdArg +=
            ((cmdArg.length() > 0 && !cmdArg.endsWith(" ")) ? " " : "") + "X-GM-THRID " +
                this.gmailThreadIdFilter;
      }
      String labels = this.gmailLabelsFilter;
      if (labels.startsWith("(")) {
        labels = labels.substring(1);
      }
      if (labels.endsWith(")")) {
        labels = labels.substring(0, labels.length() - 1);
      }
      if (labels.length() > 0) {
        cmdArg += ((cmdArg.length() > 0 && !cmdArg.endsWith(" ")) ? " " : "") + "X-GM-LABELS " +
            labels;
      }
      return cmdArg;
    } else {
      return cmdArg;
    }
  }

  @Override
  protected int getDefaultCharsetMode() {
    return 0;
  }
}
