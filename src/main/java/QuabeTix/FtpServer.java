package QuabeTix;

import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * FTP server built on ConnectionManager. Event handlers that do not implement FileEventListener
 * are still passed to the base class, but the fire* methods here do nothing for them.
 */
public class FtpServer extends ConnectionManager {
  // ftpserver properties
  private String lineTerminator = "\r\n";
  /**
   * No setter exists, so getDefaultUserName always returns an empty string.
   */
  private String defaultUserName = "";  // A read-only property that is always empty.
  private String welcomeMessage = "TelteTix! FTPServer 2020";
  private String defaultDirectory = "";
  private String remoteRootDir = "/";  // Default root directory for users.
  private boolean allowOverwrite = true;
  private boolean allowCompression = true;
  private boolean allowActiveMode = true;
  /**
   * Sizes are in bytes: 1 MiB is applied per session as the transfer buffer size, and 256 KiB as
   * the block size.
   */
  private int dIInBufferSize = 1024 * 1024;
  private int dIOutBufferSize = 256 * 1024;
  private String passivePortRange = "";
  /**
   * -1 until setDIPort is called; the setter takes syncObject, which sessions share.
   */
  private int dIPort = -1;
  private Vector userEntries = new Vector();
  private String passiveAddress = "";
  /**
   * Changed through the IncludeFiletimeAge config entry or its setter.
   */
  private int includeFiletimeAge = 30;
  /**
   * In seconds; 0 or less turns off the idle sweep in disconnectIdleConnections.
   */
  private int idleTimeout = 0;
  private FileEventListener eventHandler = null;  // Provides access to event handler.
  private FileEntry defaultAccount = null;

  public FtpServer(Object eventHandler, Object options) {
    super(eventHandler, options);

    // Since we can't cast arbitrary objects, we'll check before typecasting.
    if (eventHandler instanceof FileEventListener)
      this.eventHandler = (FileEventListener)eventHandler;

    // Should default to using TCP port 21 for FTP.
    super.setLocalPort(21);
    // Set after super() so the base constructor's value for connectionMode is replaced.
    defaultSslMode = 2;
  }


  public String getWelcomeMessage() {
    return welcomeMessage;
  }

  public String getRemoteRootDir() {
    return remoteRootDir;
  }

  public boolean isAllowOverwrite() {
    return allowOverwrite;
  }

  public boolean isAllowCompression() {
    return allowCompression;
  }

  public boolean isAllowActiveMode() {
    return allowActiveMode;
  }

  public String getPassivePortRange() {
    return passivePortRange;
  }

  public int getDIPort() {
    return dIPort;
  }

  public String getPassiveAddress() {
    return passiveAddress;
  }


  @Override
  public int getDefaultIdleTimeout() {
    return idleTimeout;
  }

  public void setWelcomeMessage(String value) {
    welcomeMessage = value;
  }

  public void setAllowOverwrite(boolean value) {
    allowOverwrite = value;
  }

  public void setAllowCompression(boolean value) {
    allowCompression = value;
  }

  public void setAllowActiveMode(boolean value) {
    allowActiveMode = value;
  }

  public void setPassivePortRange(String value) {
    passivePortRange = value;
  }

  public void setDIPort(int value) {
    synchronized (syncObject) {
      dIPort = value;
    }
  }

  public void setPassiveAddress(String value) {
    passiveAddress = value;
  }

  @Override
  public void setDefaultIdleTimeout(int value) {
    idleTimeout = value;
  }


  public String getDefaultUserName() {
    return defaultUserName;
  }

  public int getIncludeFiletimeAge() {
    return includeFiletimeAge;
  }

  public void setIncludeFiletimeAge(int value) {
    includeFiletimeAge = value;
  }

  @Override
  public void setDefaultTimeout(int value) {
    // Zero is rejected along with negatives, with error code 202.
    if (value <= 0)
      throw new ProtocolException(202, "DefaultTimeout must be a positive value.");

    super.setDefaultTimeout(value);
  }

  // Disconnects the FTP connection with the given id.
  public void disconnectUser(String userId) {
    // Throws rather than returning quietly, so callers that race with a disconnect must be ready
    // for ProtocolException.
    FtpSession connection = findConnection(userId);
    if (connection == null)
      throw new ProtocolException(202, "The FTP connection \"" + userId + "\" does not exist.");

    connection.disconnectByServer();
  }


  @Override
  public void disconnectIdle() throws ProtocolException {
    // Idle disconnects run only when idleTimeout is positive; the base sweep always runs
    // afterwards.
    if (idleTimeout > 0) {
      // Gather list of connections that have exceeded the idle timeout.
      Awaitable keysReader = NetworkUtils.enumerateKeys((Hashtable)connections.clone());
      long currentTime = System.currentTimeMillis();
      // idleTimeout is multiplied as an int before widening, so values above about 2147483 seconds
      // overflow. For example, 30 gives 30000 ms.
      long idleTimeoutMilliseconds = idleTimeout * 1000;
      // Ids are collected first and disconnected in a second pass, so sessions are never removed
      // while the enumeration is running.
      final Vector idleConnections = new Vector();

      while (keysReader.isReady()) {
        String userId = keysReader.getResult().toString();
        // The session may already be gone since the clone was taken, so a null result is skipped.
        FtpSession connection = findConnection(userId);
        if (connection != null && (currentTime - connection.getLastActivityTime()) > idleTimeoutMilliseconds)
          idleConnections.add(userId);
      }

      // Disconnect idle connections.
      for (int i = 0; i < idleConnections.size(); i++) {
        final String userId = (String)idleConnections.get(i);
        logInfo(userId, "The FTP connection \'" + userId + "\' has been idle for \'" + idleTimeout
            + "\' seconds and will be disconnected.");
        // A session that closes between the two passes makes disconnectUser throw, which ends the
        // remaining loop.
        disconnectUser(userId);
      }
    }

    super.disconnectIdle();
  }


  /**
   * Authorizes a user.
   *
   * @param session The session object.
   * @param userId The name of the user logging in.
   * @param password The user's password.
   */
  public boolean authenticateUser(FtpSession session, String userId, String password) {
    // Single-element arrays let the event handler change the outcome in place.
    boolean[] authorized = new boolean[] {false};
    FileEntry userEntry = findUserEntry(userId);
    FileEntry account;

    // Copy a configured user entry or create a new one.
    if (userEntry != null) {
      // The configured entry is cloned so that per-session edits never reach the shared
      // userEntries list.
      account = userEntry.clone();
      // For configured users the password is compared with getPassword() of the entry. Unknown users
      // start unauthorized, and only the event handler can approve them.
      authorized[0] = userEntry.getPassword().equals(password);
    }
    else {
      // 0xFFFF is passed as the entry's last constructor argument.
      account = new FileEntry(userId, password, defaultDirectory, "", 0xFFFF);
    }

    // Assign missing attributes.
    if (StringUtil.isNullOrEmpty(account.getRootDir()))
      account.setRootDir(defaultDirectory);
    if (StringUtil.isNullOrEmpty(account.getRemoteRootDir()))
      account.setRemoteRootDir(remoteRootDir);
    // The account is attached to the session before the check, so the handler can see it. It is
    // cleared below when authorization fails.
    account.setHandler(this);

    // Set the current account.
    session.setAccount(account);

    // Fire event to check credentials.
    String[] userDir = new String[] {account.getRootDir()};
    // userDir and authorizedGroups are in/out values: a non-empty reply from the handler replaces
    // the account value, and an empty one keeps it.
    String[] authorizedGroups = new String[] {account.getHomeDir()};
    fireAuthorizationCheck(session.getClientId(), session.getRemotePort(), session.getRemoteHostIp(), userId,
        password, userDir, authorizedGroups, authorized);

    // Complete authentication and report details or clear account.
    if (authorized[0]) {

      // Set optional replacements.
      if (!StringUtil.isNullOrEmpty(userDir[0]))
        account.setRootDir(userDir[0]);
      if (!StringUtil.isNullOrEmpty(authorizedGroups[0]))
        account.setHomeDir(authorizedGroups[0]);
      logInfo(session.getClientId(), "Set the root directory to " + "\"" + account.getRootDir() + "\".");
      logInfo(session.getClientId(), "User " + account.getName() + " logged on from IP address "
          + session.getRemoteHostIp() + ".");
    }
    else {
      // A failed login leaves the session with no account, which the logoff message in
      // onDisconnected relies on.
      session.setAccount((FileEntry)null);
    }
    return authorized[0];

  }


  /* #region Protocol specific methods */


  /**
   * Method used to create a new FTP session and assign its properties.
   * 
   * @param socket The accepted socket of the new session.
   * @param connectionId The id of the new session.
   */
  @Override
  protected SecureSocketClient createSession(Socket socket, String connectionId) {
    // The session shares syncObject with the server, so setDIPort and session work lock the same
    // monitor.
    FtpSession session = new FtpSession(this, socket, syncObject, connectionId);
    session.setCharsetPair(getCharset());

    session.newLine = lineTerminator;
    session.setRemoteHost(NetworkUtils.getRemoteAddress(socket));
    session.setRemotePort(NetworkUtils.getRemotePort(socket));
    session.setLocalHost(getLocalHost());
    session.setTransferBufferSize(dIInBufferSize);
    session.setBlockSize(dIOutBufferSize);
    session.setConnectionTimeout(getConnectionTimeout());
    session.setMaskSensitive(isMaskSensitive());
    session.setClientId(connectionId);
    // Every new session starts with defaultAccount until authenticateUser replaces it.
    session.setAccount(defaultAccount);
    return session;
  }


  /**
   * Fire event identifying a new FTP client connection.
   * 
   * @param ipPort The connection id.
   * @param accepted The client connection status.
   */
  @Override
  protected void onConnectionCheck(String ipPort, int port, boolean[] accepted) {
    fireConnectionCheck(ipPort, port, accepted);
  }


  /**
   * Fire event indicating status of FTP client and then send initial welcome message.
   * 
   * @param ipPort The connection id.
   * @param statusCode The status code for the FTP client; '0' if the connection succeeded.
   * @param description The status description for the FTP client.
   */
  @Override
  protected void onConnectionStatus(String ipPort, int statusCode, String description) {
    // Assumes the connection is still registered; a missing id throws NullPointerException here.
    FtpSession connection = findConnection(ipPort);

    fireUserLogon(connection.getClientId());
    // Only show welcome message if connection was successful.
    if (statusCode == 0 && !connection.isDisconnecting()) {
      // A message without CR or LF is sent as one 220 reply.
      if (!welcomeMessage.contains("\r") && !welcomeMessage.contains("\n")) {

        // Write a single-line message.
        connection.reply(220, welcomeMessage);
      }
      else {

        // Write a multi-line message.
        String[] messageLines =
            StringUtil.split(welcomeMessage.replace("\r\n", "\n").replace('\r', '\n'), "\n", false, true);
        String welcomeLines = "";

        for (int i = 0; i < messageLines.length - 1; i++)
          welcomeLines += "220-" + messageLines[i] + lineTerminator;
        // Passing -1 makes reply send the prebuilt text without adding its own code.
        connection.reply(-1, welcomeLines + "220 " + messageLines[messageLines.length - 1]);
      }
    }
  }


  /**
   * Fires status of removed client as activity is ending.
   * 
   * @param ipPort The connection id.
   * @param description The disconnection status.
   */
  @Override
  protected void onDisconnected(String ipPort, int statusCode, String description) {
    FtpSession connection = findConnection(ipPort);
    // A null account means the client never logged in, or its login failed.
    logInfo(connection.getClientId(),
        (connection.getAccount() == null ? "TCP client disconnected. IP address "
            : "User " + connection.getAccount().getName() + " logged off. IP address ")
            + connection.getRemoteHostIp() + ".");
    fireUserLogoff(connection.getClientId());
  }


  /**
   * Processes a configuration entry for this component. If not understood, the entry is passed on.
   * 
   * @param entry A configuration entry (name/value) to be handled.
   * @return A String of the value for 'entry' if a getter; an empty string otherwise.
   */
  @Override
  protected String processConfigProperty(ConfigEntry entry) throws ProtocolException {
    // For every entry here, the name alone reads the value and a name with a value sets it.
    // Setters return "".
    if (entry.matchesName("DefaultDIInBufferSize")) {
      if (entry.isNameOnly())
        return "" + dIInBufferSize;
      dIInBufferSize = entry.getInteger();
    }
    else if (entry.matchesName("DefaultDIOutBufferSize")) {
      if (entry.isNameOnly())
        return "" + dIOutBufferSize;
      dIOutBufferSize = entry.getInteger();
    }
    else if (entry.matchesName("DefaultRemoteRootDir")) {
      if (entry.isNameOnly())
        return getRemoteRootDir();
      remoteRootDir = entry.getValue();
    }
    else if (entry.matchesName("RemoteRootDir")) {
      // The session id is taken from the bracket part of the name. When no logged-in session
      // matches, the entry is ignored and "" is returned.
      FtpSession connection = findConnection(entry.getBracketValue());
      if (connection != null && connection.getAccount() != null) {
        if (entry.isNameOnly())
          return connection.getAccount().getRemoteRootDir();
        connection.getAccount().setRemoteRootDir(entry.getValue());
      }
    }
    else if (entry.matchesName("AllowActiveMode")) {
      if (entry.isNameOnly())
        return (!isAllowActiveMode()) ? "False" : "True";
      setAllowActiveMode(entry.getBoolean());
    }
    else if (entry.matchesName("AllowOverwrite")) {
      if (entry.isNameOnly())
        return (!isAllowOverwrite()) ? "False" : "True";
      setAllowOverwrite(entry.getBoolean());
    }
    else if (entry.matchesName("AllowCompression")) {
      if (entry.isNameOnly())
        return (!isAllowCompression()) ? "False" : "True";
      setAllowCompression(entry.getBoolean());
    }
    else if (entry.matchesName("WelcomeMessage")) {
      if (entry.isNameOnly())
        return getWelcomeMessage();
      setWelcomeMessage(entry.getValue());
    }
    else if (entry.matchesName("ConnectionBacklog")) {
      if (entry.isNameOnly())
        return "" + getConnectionBacklog();
      setConnectionBacklog(entry.getInteger());
    }
    else if (entry.matchesName("DefaultConnectionTimeout")) {
      if (entry.isNameOnly())
        return "" + getConnectionTimeout();
      setConnectionTimeout(entry.getInteger());
    }
    else if (entry.matchesName("IncludeFiletimeAge")) {
      if (entry.isNameOnly())
        return "" + getIncludeFiletimeAge();
      setIncludeFiletimeAge(entry.getInteger());
    }
    else if (entry.matchesName("DIPortRange") || entry.matchesName("PassiveModePortRange")) {
      if (entry.isNameOnly())
        return getPassivePortRange();
      setPassivePortRange(entry.getValue());
    }
    else if (entry.matchesName("PassiveModeAddress")) {
      if (entry.isNameOnly())
        return getPassiveAddress();
      setPassiveAddress(entry.getValue());
    }
    else {
      // Names not handled here go to the base class, which returns its own result.
      return super.processConfigProperty(entry);
    }
    return "";
  }

  /* #endregion */


  /* #region Higher level protocol events */

  private FtpSession findConnection(String userId) {
    return (FtpSession)getConnection(userId);
  }


  /**
   * Searches for the first FTP session with the indicated user.
   * 
   * @param account The account to search for.
   * @return The FTP session based on the specified user; {@code null} if none match.
   */
  public FtpSession findConnectionByUser(FileEntry account) {
    // Returns the first session whose account matches on both name and password. Scan order follows
    // the cloned table's key order.
    Awaitable keysReader = NetworkUtils.enumerateKeys((Hashtable)connections.clone());
    while (keysReader.isReady()) {
      FtpSession connection = findConnection((String)keysReader.getResult());
      if (connection != null && connection.getAccount() != null && connection.getAccount().getName().equals(account.getName()) && connection.getAccount().getPassword().equals(account.getPassword()))
        return connection;
    }

    return null;
  }


  /**
   * Returns the configured user entry with the given name.
   * 
   * @param userId The name of the desired entry.
   * @return The matching entry if found; {@code null} otherwise.
   */
  public FileEntry findUserEntry(String userId) {
    // Names are matched exactly and case-sensitively; with duplicates, the first one wins.
    for (int i = 0; i < userEntries.size(); i++) {
      FileEntry entry = (FileEntry)userEntries.get(i);
      if (entry.getName().equals(userId))
        return entry;
    }
    return null;
  }


  private void logInfo(String connectionId, String description) {
    // Info messages are passed on only at log level 1 or higher.
    if (getLogLevel() >= 1)
      fireLog(connectionId, 1, description, "Info");
  }

  /* #endregion */


  /* #region FileEventListener */

  /**
   * Passes a log entry to the event handler.
   * 
   * @param connectionId The connection id.
   * @param messageType The log level of the message.
   * @param message The full text of the logged event.
   */
  @Override
  protected void onLog(String connectionId, int messageType, String message) {
    if (eventHandler != null)
      eventHandler.onEntry(connectionId, messageType, message);
  }


  public void fireLog(String connectionId, int messageType, String message, String details) {
    if (eventHandler != null)
      eventHandler.onEntryDetail(connectionId, messageType, message, details);
  }


  public void fireDisconnected(String connectionId, int statusCode, String description) {
    if (eventHandler != null)
      eventHandler.onRemovedDetail(connectionId, statusCode, description);
  }
  public void fireSessionInfo(String connectionId, String requestCommand, String requestLine, String[] responseLines) {
    if (eventHandler != null)
      eventHandler.onItemNames(connectionId, requestCommand, requestLine, responseLines);
  }
  public void firePassiveTransfer(String connectionId, String direction, String format, boolean resume, int[] fileIds, String[] putFiles) {
    if (eventHandler != null)
      eventHandler.onItemAttributes(connectionId, direction, format, resume, fileIds, putFiles);
  }
  public void fireFileTransfer(String connectionId, String direction, boolean isText, int[] fileIds, String[] getFiles) {
    if (eventHandler != null)
      eventHandler.onItemOptions(connectionId, direction, isText, fileIds, getFiles);
  }
  public void fireFileDownload(String connectionId, String format, boolean isText, String[] relatedIds, int[] fileIds, String[] getFiles) {
    if (eventHandler != null)
      eventHandler.onItemSummary(connectionId, format, isText, relatedIds, fileIds, getFiles);
  }
  public void fireRenameEvent(String connectionId, String source, String target, boolean success, String[] oldPaths, String[] newPaths, int[] fileIds, String[] getFiles) {
    if (eventHandler != null)
      eventHandler.onItemMapping(connectionId, source, target, success, oldPaths, newPaths, fileIds, getFiles);
  }
  public void fireFileDelete(String connectionId, String deleted, boolean success, int[] fileIds, String[] getFiles) {
    if (eventHandler != null)
      eventHandler.onRemovedOptions(connectionId, deleted, success, fileIds, getFiles);
  }
  public void fireFileCreate(String connectionId, String source, boolean success, int[] fileIds, String[] getFiles) {
    if (eventHandler != null)
      eventHandler.onChanged(connectionId, source, success, fileIds, getFiles);
  }
  public void fireFileUpload(String connectionId, String format, long position, boolean append, String[] putFiles, int[] fileIds, String[] getFiles) {
    if (eventHandler != null)
      eventHandler.onItemList(connectionId, format, position, append, putFiles, fileIds, getFiles);
  }
  public void fireDirectoryOp(String connectionId, String changedDirectory, boolean success, String[] putFiles, int[] fileIds, String[] getFiles) {
    if (eventHandler != null)
      eventHandler.onRemovedSummary(connectionId, changedDirectory, success, putFiles, fileIds, getFiles);
  }
  public void fireDirectoryChange(String connectionId, String requestValue, String changedDirectory, boolean isText, int[] fileIds, String[] getFiles) {
    if (eventHandler != null)
      eventHandler.onRemovedAttributes(connectionId, requestValue, changedDirectory, isText, fileIds, getFiles);
  }
  public void fireFileStatus(String connectionId, String direction, long size, boolean resumed, boolean forSend, boolean isText, String[] getFiles, int[] fileIds, String[] putFiles) {
    if (eventHandler != null)
      eventHandler.onItemExtended(connectionId, direction, size, resumed, forSend, isText, getFiles, fileIds, putFiles);
  }
  public void fireAuthorizationCheck(String hostName, int hostAddress, String userAddress, String userName, String userPassword, String[] userDir, String[] userId, boolean[] authenticated) {
    if (eventHandler != null)
      eventHandler.onItemFull(hostName, userAddress, hostAddress, userName, userPassword, userDir, userId, authenticated);
  }
  public void fireSSLStatus(String connectionId, String message) {
    if (eventHandler != null)
      eventHandler.fireSSLStatus(connectionId, message);
  }
  public void fireUserLogon(String connectionId) {
    if (eventHandler != null)
      eventHandler.onMessage(connectionId);
  }
  public void fireUserLogoff(String connectionId) {
    if (eventHandler != null)
      eventHandler.onRemoved(connectionId);
  }
  public void fireConnectionCheck(String ipPort, int accepted, boolean[] test) {
    if (eventHandler != null)
      eventHandler.onFlags(ipPort, accepted, test);
  }
  public void fireStatus(String connectionId, String description, int statusCode) {
    if (eventHandler != null)
      eventHandler.onItemCount(connectionId, description, statusCode);
  }
  public void fireDataReceived(String connectionId, String requestCommand, int dataChannelId, long offset, byte[] data) {
    if (eventHandler != null)
      eventHandler.onItemData(connectionId, requestCommand, dataChannelId, offset, data);
  }
  public void fireReplyEvent(String connectionId, String requestLine, int dataChannelId, int replyCode, String replyText) {
    if (eventHandler != null)
      eventHandler.onItemRange(connectionId, requestLine, dataChannelId, replyCode, replyText);
  }

  /* #endregion */
}
