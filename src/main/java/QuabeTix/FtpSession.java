/*
 * Serves one FTP control connection on the server side. Each decoded line from fireDataInEvent
 * goes to processCommand, which splits it into a verb and a parameter, enforces sequencing and
 * replies with numeric codes through reply and sendResponse. Most file operations fire a server
 * event before acting and again after, passing status and message arrays that the handler may
 * change. They touch the local disk only when the account has a root directory, and a nonzero
 * status at either event ends the operation with an error. PASV, EPSV, PORT and EPRT build the
 * DataInterfaceConnection through openDataConnection. downloadFile and uploadFile then give it a
 * stream and set pendingPath, which blocks every command except ABOR until finishTransfer sends
 * the final reply and clears it.
 */
package QuabeTix;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * Server side of a single FTP control connection.
 */
public class FtpSession extends TlsConnection {

	/**
	 * Appended to every reply, and used to separate the lines of multi-line replies and of
	 * directory listings.
	 */
	public String newLine = "\r\n";   
	/**
	 * Reply text for SYST when the server's getDefaultUserName returns an empty string.
	 */
	private static final String defaultSystemType = "UNIX Type: L8";

	/**
	 * Replaced by a new channel on every PASV, EPSV, PORT or EPRT, and null before the first of
	 * them. RETR, STOR, APPE, STOU and the listings answer 425 while it is null, and REST stores
	 * its offset on it.
	 */
	private DataInterfaceConnection dataChannel = null;
	/**
	 * A null account gives an empty root directory and a home of "/". The permission checks in
	 * uploadFile, deleteFile, renameFile, removeDirectory and createDirectory then preset status
	 * 209.
	 */
	private FileEntry account = null;

	private FtpServer server = null;
	/**
	 * Remembered from USER so that the following PASS can authenticate it.
	 */
	private String userName = "";

	/**
	 * Copied into each passive data channel; active mode overrides it with 20 in
	 * openDataConnection.
	 */
	private int dataTimeout = 0;
	/**
	 * Set by MODE Z. It is copied into a data channel only when openDataConnection creates one, so
	 * it affects only channels opened after the command.
	 */
	private boolean zlibMode = false;
	/**
	 * Set by OPTS MODE Z LEVEL and, like zlibMode, read only when a new data channel is created.
	 */
	private int zlibLevel = 7;
	/**
	 * Set once AUTH starts the handshake; openDataConnection uses it to pick the data channel's
	 * TLS mode.
	 */
	private boolean tlsStarted = false;

	private String clientId = "";
	private String currentDirectory = "/";
	/**
	 * Holds the path named by the latest RETR, STOR, APPE, STOU, MFMT, DELE or RNFR. RNTO renames
	 * from it, and status and data events report it.
	 */
	private String currentFile    = ""; 
	private String baseDirectory = "";
	private int rateLimit = 0 ;
	private int lingerTime = 0;
	private boolean utf8Enabled = true;
	/**
	 * The verb of the most recent command line. uploadFile and finishTransfer derive their append
	 * and unique flags from it being APPE or STOU.
	 */
	private String lastCommand = "";
	// 1 = ASCII, 2 = binary
	private int transferType = 2;
	/**
	 * Non-null from the moment downloadFile or uploadFile hands a stream to the data channel until
	 * finishTransfer ends that transfer. While it is set, processCommand answers 503 to everything
	 * except ABOR.
	 */
	private String pendingPath = null;
	/**
	 * Local file path of the pending transfer, passed on to the completion events in
	 * finishTransfer.
	 */
	private String pendingLocalPath = null;
	private boolean dataAllowNoCloseNotify = true;
	/**
	 * Decides in openDataConnection whether the data channel reuses the SSL session and receives
	 * the server certificate acceptance, trust and session objects.
	 */
	private boolean activeAllowed = true;
	/**
	 * Passed to the data channel as its input buffer size (1 MiB); blockSize below becomes its
	 * output buffer size (256 KiB).
	 */
	private int transferBufferSize = 1048576;
	private int blockSize = 262144;

	/**
	 * Refreshed on every received command and every sent reply; getLastActivityTime also refreshes
	 * it while a data channel is open.
	 */
	private long lastActivityTime = 0;

	/**
	 * downloadFile clears this before firing its event and uses it as the download source if it is
	 * non-null afterwards. Once given to the data channel it is cleared again; fileOutput plays
	 * the same role for uploads.
	 */
	private InputStream fileInput = null;
	private OutputStream fileOutput = null;
	/**
	 * A fresh Vector is created before each listing event. Entries present in it after the event
	 * are formatted into the listing and replace the response text.
	 */
	private Vector listingEntries = null;
	/**
	 * When non-empty, the next RETR sends these bytes instead of any stream or file. downloadFile
	 * then resets it to EMPTY_BYTES, so it serves a single download.
	 */
	private byte[] fileData = EMPTY_BYTES;
	
	/**
	 * Creates a new instance of FtpSession.
	 */
	public FtpSession() {
		// Used by clone. With no server, getLogLevel reports 0.
		super(null, null, null, null);
	}
	
	/**
	 * Creates a new instance of FtpSession.
	 * 
	 * @param svr The server that the session belongs to.
	 * @param conn The socket handle.
	 * @param eTarget The event target.
	 * @param pAuth Passed on to the base connection.
	 */
	public FtpSession(FtpServer svr, Socket conn, Object eTarget, String pAuth) {
		super(svr, pAuth, conn, eTarget);
		this.server = svr;
	}
	
	public String getClientId() {
		return clientId;
	}

	public String getUser() {
		return (this.account == null) ? "" : this.account.getName();
	}	

	public String getRootDirectory() {
		return (account == null ? "" : account.getRootDir());
	}

	public String getHomeDirectory() {
		// The remote path that DirListing maps onto the account's root directory. It is the remote
		// root directory, or "/" when there is no account or that value is empty.
		return  (account == null || StringUtil.isNullOrEmpty(account.getRemoteRootDir()) ? "/" : account.getRemoteRootDir());
	}

	public String getCurrentDirectory() {
		return currentDirectory;
	}

	public String getCurrentFile() {
		return currentFile;
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}

	public int getRateLimit() {
		return rateLimit;
	}

	@Override
	public int getLingerTime() {
		return lingerTime;
	}

	public boolean isUtf8Enabled() {
		return utf8Enabled;
	}

	public String getLastCommand() {
		return lastCommand;
	}

	/** False while a transfer on the data channel is pending. */
	public boolean isIdle() {
		return pendingPath == null;
	}

	public int getTransferType() {
		return transferType;
	}

	public boolean isTlsStarted() {
		return tlsStarted;
	}

	public boolean isDataAllowNoCloseNotify() {
		return dataAllowNoCloseNotify;
	}

	public boolean isActiveAllowed() {
		return activeAllowed;
	}

	public byte[] getFileData() {
		return fileData;
	}

	@Override
	public int getLogLevel() {
		// Level 0 when there is no server, so the level-gated logging in this class is skipped.
		return server == null ? 0 : server.getLogLevel();
	}


	public void setClientId(String newValue) {
		clientId = newValue;
	}

	public void setCurrentDirectory(String newValue) {
		currentDirectory = newValue;
	}

	public void setBaseDirectory(String newValue) {
		baseDirectory = newValue;
	}

	public void setRateLimit(int newValue) {
		rateLimit = newValue;
	}

	@Override
	public void setLingerTime(int newValue) {
		lingerTime = newValue;
	}

	public void setTransferBufferSize(int newValue) {
		transferBufferSize = newValue;
	}

	public void setBlockSize(int newValue) {
		blockSize = newValue;
	}

	public void setFileData(byte[] newValue) {
		fileData = newValue;
	}	

	public void setFileData(byte[] data, int srcStart, int srcLength) {
		// Stores a copy of srcLength bytes starting at srcStart, made by StringUtil.copyRange.
		this.fileData = StringUtil.copyRange(data, srcStart, srcLength);
	}

	@Override
	public Object clone() {
		// Copies per-session settings and position into a session built with the no-argument
		// constructor. Not copied: the server, account, data channel, pending transfer, user name,
		// compression and TLS flags, buffer sizes and file data.
		FtpSession clone = new FtpSession();
		clone.clientId = clientId;
		clone.currentDirectory = currentDirectory;
		clone.currentFile = currentFile;
		clone.baseDirectory = baseDirectory;
		clone.rateLimit = rateLimit;
		clone.lingerTime = lingerTime;
		clone.utf8Enabled = utf8Enabled;
		clone.lastCommand = lastCommand;
		clone.transferType = transferType;
		clone.dataAllowNoCloseNotify = dataAllowNoCloseNotify;

		clone.activeAllowed = activeAllowed;

		return clone;
	}

	public void setAccount(FileEntry newVal) {
		// Every account change resets the directory to the new home and forgets the current file;
		// a null account leaves the directory at "/".
		account = newVal;
		currentDirectory = getHomeDirectory();
		currentFile = "";

		if (newVal == null) return;
		String dir = account.getHomeDir();
		if (StringUtil.isNullOrEmpty(dir)) return;
		// Starts in the account's home directory only when it lies below the remote root. For
		// example, root "/pub" and home "/pub/users" start at "/pub/users", while a home of
		// "/other" keeps "/pub".
		if (dir.length() > currentDirectory.length() && dir.startsWith(currentDirectory))
			currentDirectory = dir;
	}

	public FileEntry getAccount() {
		return account;
	}

	public long getLastActivityTime() {
		// While a data channel is open the activity time is pushed to now, so a session in the
		// middle of a transfer never appears idle.
		if (this.dataChannel != null && !this.dataChannel.isClosed())
			this.lastActivityTime = System.currentTimeMillis();
		return this.lastActivityTime;
	}

	public void disconnectByServer() {
		// With a transfer pending, closeTransfer passes 210, and finishTransfer turns that into a
		// 421 reply naming the transfer. Otherwise the 421 is sent directly. Either way the client
		// hears a reply before linger time is set to 5 and doConnect(false) runs.
		if (pendingPath != null && dataChannel != null)
			closeTransfer(210, "Disconnected by the server.");
		else
			reply(421, "Disconnected by the server.");
		setLingerTime(5);
		doConnect(false);
	}

	@Override
	public void fireDataInEvent(byte[] b, boolean isEOL) {
		// Every line is decoded as UTF-8 whatever OPTS said; that is why OPTS UTF8 ON is only
		// acknowledged.
		String data = StringUtil.decodeUtf8(b);
		processCommand(data);
	}

	public void reply(int code, String message) {
		sendResponse(code, message, true);
	}

	/**
	 * A code of zero or less sends the text unchanged, which MLST and unrecognized commands rely
	 * on. A positive code is prefixed, followed by a space only when withSpace is set. For
	 * example, 211 with "-Extensions supported:" and withSpace false gives "211-Extensions
	 * supported:", and reply(230, "Logged on") sends "230 Logged on\r\n".
	 */
	public void sendResponse(int code, String text, boolean withSpace) {
		lastActivityTime = System.currentTimeMillis();

		if (code > 0)
			text = (code + (withSpace ? " " : "")) + text;

		sendData(StringUtil.toUtf8(text + newLine));
		// Every reply goes to onLog at level 1; the "Send" trail entry is added only at log level
		// 2 or above.
		server.onLog(getClientId(), 1, text);

		if (getLogLevel() >= 2)
			server.fireLog(getClientId(), 2, "Send " + text, "PITrail");
	}

	public void processCommand(String s) {
		lastActivityTime = System.currentTimeMillis();
		String pass, line = s;
		String[] tokens;

		boolean ok = false;

		// parse command line
		if (line.endsWith("\r\n"))
			line = line.substring(0, line.length() - 2);
		// Only the first space splits the line, so "STOR my file.txt" yields "STOR" and "my
		// file.txt". A leading space (sepPos 0) leaves the whole line as the verb, and "CWD "
		// yields an empty parameter with count 1.
		int sepPos = line.indexOf((" "));
		if (sepPos > 0) {
			tokens = new String[2];
			tokens[0] = line.substring(0, sepPos);
			tokens[1] = line.substring(sepPos + 1);
		}
		else {
			tokens = new String[1];
			tokens[0] = line;
		}

		// count is 1 whenever a parameter part exists, even an empty one, and 0 for a bare verb;
		// handlers compare it with 0 or 1.
		int count = tokens.length - 1;
		String command = tokens[0];
		String param = (count > 0) ? tokens[1] : "";

		// Recorded before the pending-transfer check, so a command rejected with 503 still
		// replaces lastCommand.
		lastCommand = command;
		// With masking enabled, a PASS line is logged as "PASS *****" instead of the received
		// text.
		if (isMaskSensitive() && command.equals("PASS"))
			pass = command + " *****";
		else
			pass = line;

		server.onLog(getClientId(), 0, pass);                    
		if (getLogLevel() >= 2)
			server.fireLog(getClientId(), 2, "Recv " + pass, "PITrail");

		// During a pending transfer every command except ABOR is refused.
		if (pendingPath != null && !command.equals("ABOR")) {
			reply(503, "Bad sequence of commands.");
			return;
		}

		// determine command type
		if (command.equals("ABOR")) {
			// Passing -1 lets closeTransfer pick 204 or 206, and finishTransfer then sends the
			// failure reply for the aborted transfer before this 226. If closing throws,
			// closeTransfer returns false and no 226 is sent.
			if (closeTransfer(-1, "Connection closed; transfer aborted.")) {
				reply(226, "ABOR command successful");
			}                
		}                
		else if (command.equals("AUTH")) {
		
			// Mode 1 is refused as implicit TLS and mode 3 as disabled. The 234 reply goes out in
			// plain text before the handshake starts.
			if (getSslMode() == 1) {
				reply(421, "The TLS mode is implicit. Please change it to automatic or explicit.");
			} else if (getSslMode() == 3) {
				reply(421, "TLS is disabled. Please turn it on.");
			} else {
				reply(234, "Starting TLS...");
				this.tlsStarted = true;
				
				// Handshake timeout: the connection timeout when it is positive, otherwise
				// timeoutValue once timeoutStartTime is set, otherwise 20.
				int timeoutMillis = (this.timeoutStartTime > 0 ? this.timeoutValue : 20);
				this.startSslHandshake(this.getConnectionTimeout() > 0 ? this.getConnectionTimeout() : timeoutMillis);	
			}
		}
		else if (command.equals("CLNT")) {
			if (count == 0) {
				reply(501, "Syntax error in parameters or arguments");
			}
			else {
				reply(200, "Don't care");
			}
		}	
		else if (command.equals("OPTS")) {
			if (count == 0) {
				reply(501, "Syntax error in parameters or arguments");
				return;
			}
			// The OPTS parameter is split on spaces, so "OPTS MODE Z LEVEL 9" yields MODE, Z,
			// LEVEL and 9 and sets zlibLevel to 9. A value that fails to parse gets 501.
			String[] tokens2 = StringUtil.split(tokens[1], " ", true, false);	
			int count2 = tokens2.length;

			if (count2 == 2 && (tokens2[0].equals("UTF8") || tokens2[0].equals("UTF-8"))&& tokens2[1].equals("ON")) {
				reply(202, "UTF8 mode is always enabled. No need to send this command.");
			}
			else if (count2 == 4 && tokens2[0].equals("MODE") && tokens2[1].equals("Z") && tokens2[2].equals("LEVEL")) {					
				try {
					this.zlibLevel = (int)StringUtil.parseNumber(tokens2[3]);
					reply(200, "Set MODE 'Z' LEVEL '" + this.zlibLevel + "' successfully.");
				} catch (Exception e) {
					reply(501, "Syntax error in parameters or arguments \"" + tokens2[3] + "\"");
				}
			}
			else {
				reply(502, "Command not implemented");
			}
		}	
		else if (command.equals("USER")) {
			// USER only remembers the name and always asks for a password; a bare USER means
			// "anonymous".
			userName = (count > 0) ? tokens[1] : "anonymous";
			reply(331, "Password required for " + userName);                    
		}                    
		else if (command.equals("PASS")) {                    
			String password = (count > 0) ? tokens[1] : "";                    
			// Authentication is delegated to the server with the name remembered from the last
			// USER.
			ok = authenticate(userName, password);
			if (ok)
				reply(230, "Logged on");
			else
				reply(530, "Login or password incorrect!");                    
		}                    
		else if (command.equals("PASV")) {                    
			// The channel is opened before replying so that the reply can carry the address and
			// port it is bound to.
			openDataConnection(true, null);
			reply(227, "Entering Passive Mode " + formatPassiveAddress(false));
		}		
		else if (command.equals("EPSV")) {                    
			openDataConnection(true, null);
			reply(229, "Entering extended Passive Mode " + formatPassiveAddress(true));
		}
		else if (command.equals("PORT")) {                    
			// Active mode is refused only when a server exists and disallows it.
			if (this.server != null && !this.server.isAllowActiveMode()) {
				reply(421, "ActiveMode is disabled. Please enable it.");
			} else {

				if (count != 1) {
					reply(501, "Syntax error in parameters or arguments");
				}
				else {
					// parsePortAddress yields "host port" or null. isClientAddress then refuses
					// any host other than the control connection's peer before a channel is opened
					// to it.
					param = parsePortAddress(tokens[1], false);
					if (param == null) {
						reply(451, "Failed to parse address \"" + tokens[1] + "\".");
					}
					else if (!isClientAddress(param)) {
						reply(501, "Illegal PORT command: the address is not the client's.");
					}
					else {
						openDataConnection(false, param);
						reply(200, "Entering Active Mode, PORT command successful.");
					}
				}
			}
		}
		else if (command.equals("EPRT")) {
			if (this.server != null && !this.server.isAllowActiveMode()) {
				reply(421, "ActiveMode is disabled. Please enable it.");
			}
			else if (count != 1) {
				reply(501, "Syntax error in parameters or arguments");
			}
			else {
				param = parsePortAddress(tokens[1], true);
				if (param == null) {
					reply(451, "Failed to parse address \"" + tokens[1] + "\".");
				}
				else if (!isClientAddress(param)) {
					reply(501, "Illegal EPRT command: the address is not the client's.");
				}
				else {
					this.openDataConnection(false, param);
					reply(200, "Entering Active Mode, EPRT command successful.");
				}
			}
		}
		else if (command.equals("SYST")) {
			// SYST answers with the server's getDefaultUserName, falling back to defaultSystemType
			// when that is empty.
			String sst = this.server.getDefaultUserName();
			reply(215, (sst.length() == 0 ? defaultSystemType : sst));
		}		
		else if (command.equals("FEAT")) {
			String zMode = "";
			
			// MODE Z is advertised only when the server allows compression, matching the check
			// MODE Z itself makes.
			boolean supportZlib = this.server != null && this.server.isAllowCompression();
            if(supportZlib) {
				zMode = " MODE Z" + newLine;
			}
			
			// Sent with withSpace false, so the first line reads "211-Extensions supported:" and
			// the block ends with its own "211 END" line.
			sendResponse(211, "-Extensions supported:" + newLine +
					" MDTM"  + newLine +
					" REST STREAM"  + newLine +
					" SIZE" + newLine +
					zMode +
					" MLST type*;size*;modify*;" + newLine +
					" MLSD" + newLine +
					" AUTH TLS" + newLine +
					" PROT" + newLine +
					" PBSZ"  + newLine +
					" UTF8" + newLine +
					" CLNT" + newLine +
					" MFMT" + newLine +
					" EPSV" + newLine +
					" EPRT" + newLine +
					"211 END", false);
		}	
		else if (command.equals("PWD")) {
			reply(257, "\"" + currentDirectory + "\" is the current directory.");
		}
		else if (command.equals("CWD")) {
			if (count != 1)
				reply(501, "Syntax error in parameters or arguments");
			else {
				// The argument is resolved against the current directory; changeDirectory updates
				// the current directory only on success.
				tokens[1] = DirListing.normalizePath(getCurrentDirectory(), tokens[1]);
				String[] error = new String[] {""};
				if (changeDirectory(getCurrentDirectory(), tokens[1], error)) {
					reply(250, "\"" + getCurrentDirectory() + "\" is the current directory.");
				}
				else
					reply(450, "Failed to change directory - " + error[0]);
			}
		}
		else if (command.equals("CDUP")) {
			if (count != 0)
				reply(501, "Syntax error in parameters or arguments");
			else {
				// CDUP works only below the home directory. The parent is the text before the last
				// "/", and a cut at position 0 becomes "/". For example, "/pub/docs" with home
				// "/pub" moves to "/pub", while sitting at home gives the 450 "No parent
				// directory" reply.
				if (getCurrentDirectory().length() > getHomeDirectory().length()) {
					int pos = getCurrentDirectory().lastIndexOf("/");
					if (pos >= 0) {
						param = StringUtil.substring(getCurrentDirectory(), 0, pos);
						if (pos == 0)
							param = "/";
						if (param.startsWith(getHomeDirectory())) {
							String[] error = new String[] {""};
							if (changeDirectory(getCurrentDirectory(), param, error)) {
								reply(200, "CDUP successful." + "\"" + getCurrentDirectory() + "\" is the current directory.");
							}
							else
								reply(450, "Field to CDUP - " + error[0]);

							// Set after changeDirectory whatever its result, so its own 200 or 450
							// reply is not followed by the "No parent directory" reply.
							ok = true;
						}
					}
				}

				if (!ok)
					reply(450, "Failed to CDUP. No parent directory.");
			}
		}
		else if (command.equals("REST")) {
			if (count != 1)
				reply(501, "Syntax error in parameters or arguments");
			else {
				// The offset lives on the current data channel. REST must therefore come after
				// PASV or PORT and before the RETR or STOR it affects. A non-numeric offset is
				// answered like a missing channel.
				if (this.dataChannel != null && !this.dataChannel.isClosed()) {
					try {
						long offset = StringUtil.parseNumber(tokens[1]);
						dataChannel.setRestartOffset(offset);
						reply(350, "Restarting at " + offset + ". Send STOR or RETR");
					} catch (Exception e) {
						reply(503, "Bad sequence of commands.");
					}
				}
				else {
					reply(503, "Bad sequence of commands.");
				}
			}
		}
		else if (command.equals("RETR")) {
			if (count != 1)
				reply(501, "Syntax error in parameters or arguments");
			else {
				tokens[1] = resolvePath(tokens[1]);
				String[] error = new String[] {""};
				param = tokens[1];
				currentFile = param;

				if (this.dataChannel == null) {
					reply(425, "Use PORT or PASV first.");
					return;
				}
				// The 150 goes out before waiting, because in passive mode the client connects
				// only after seeing it. waitRemaining is repeated until the data channel is
				// connected.
				reply(150, "Opening data channel for download from server of file \"" + param + "\"");
				while (!this.dataChannel.isConnected()) {
					this.waitRemaining();
				}
				
				// downloadFile returns 0 when done with nothing to send and 1 on failure, with the
				// reason in error[0]. It returns 2 when the transfer is running; no reply is sent
				// here in that case, since finishTransfer sends it when the transfer ends.
				int res = this.downloadFile(param, error);
				if (res == 0) {
					reply(226, "Successfully transferred \"" + param + "\"");
				}
				else if (res == 1) {
					reply(450, "Failed to download file \"" + param + "\" - " + error[0]);
				}				
			}
		}
		else if (command.equals("STOR")) {
			if (count != 1)
				reply(501, "Syntax error in parameters or arguments");
			else {
				tokens[1] = this.resolvePath(tokens[1]);
				String[] error = new String[] {""};
				currentFile = tokens[1];
				
				if (this.dataChannel == null) {
					reply(425, "Use PORT or PASV first.");
					return;
				}
				reply(150, "Opening data channel for upload to server of file \"" + currentFile + "\"");
				while (!this.dataChannel.isConnected()) {
					waitRemaining();
				}
				
				param = tokens[1];
				// STOR writes without appending or uniqueness; APPE and STOU below differ only in
				// these two flags and in STOU's uniqueName array.
				int res = uploadFile(param, false, false, error, null);
				if (res == 0) {
					this.reply(226, "Successfully transferred \"" + param + "\"");
				}
				else if (res == 1) {
					this.reply(450, "Failed to upload file \"" + param + "\" - " + error[0]);
				}	
			}
		}
		else if (command.equals("APPE")) {
			if (count != 1)
				reply(501, "Syntax error in parameters or arguments");
			else {
				tokens[1] = this.resolvePath(tokens[1]);
				String[] error = new String[] {""};
				currentFile = tokens[1];
				
				if (this.dataChannel == null) {
					reply(425, "Use PORT or PASV first.");
					return;
				}
				reply(150, "Opening data channel for upload to server of file \"" + currentFile + "\"");
				while (!this.dataChannel.isConnected()) {
					waitRemaining();
				}

				param = tokens[1];
				int res = uploadFile(param, true, false, error, null);
				if (res == 0) {
					this.reply(226, "Successfully transferred \"" + param + "\"");
				}
				else if (res == 1) {
					this.reply(450, "Failed to upload file \"" + param + "\" - " + error[0]);
				}	
			}                    
		}
		else if (command.equals("STOU")) {
			if (count != 1)
				reply(501, "Syntax error in parameters or arguments");
			else {
				tokens[1] = this.resolvePath(tokens[1]);
				String[] error = new String[] {""};
				// Starts as the requested path; uploadFile replaces it when an existing file
				// forces a generated name.
				String[] uniqueName = new String[] {tokens[1]};
				currentFile = tokens[1];
				
				if (this.dataChannel == null) {
					reply(425, "Use PORT or PASV first.");
					return;
				}
				reply(150, "Opening data channel for upload to server of file \"" + currentFile + "\"");
				while (!this.dataChannel.isConnected()) {
					this.waitRemaining();
				}
	
				param = tokens[1];
				int res = uploadFile(param, true, true, error, uniqueName);
				if (res == 0) {
					this.reply(226, "Successfully transferred \"" + param + "\" to \"" + uniqueName[0] + "\"");
				}
				else if (res == 1) {
					this.reply(450, "Failed to upload file \"" + param + "\" - " + error[0]);
				}
			}
		}
		else if (command.equals("MFMT")) {
			if (count != 1)
				reply(501, "Syntax error in parameters or arguments");
			else {
				// The parameter must be exactly a time and a path separated by a space, as in
				// "MFMT <time> <path>"; a path containing spaces gives 501. Success echoes
				// "modify=<time>;<path>".
				tokens = StringUtil.split(tokens[1], " ", true, false);
				count = tokens.length;
				
				if (count != 2) {
					reply(501, "Syntax error in parameters or arguments");
				}			
				else {				
					tokens[1] = this.resolvePath(tokens[1]);
					String[] error = new String[] {""};
					currentFile = tokens[1];

					if (this.setFileTime(tokens[1], tokens[0], error)) {
						reply(213, "modify=" + tokens[0] + ";" + tokens[1]); 
					}	
					else {
						reply(450, "Failed to set modified time for \"" + tokens[1] + "\" - " + error[0]);                    
					}                    
				}     
			}
		}	
		else if (command.equals("MDTM")) {
			if (count != 1)
				reply(501, "Syntax error in parameters or arguments");
			else {
				tokens[1] = this.resolvePath(tokens[1]);
				String[] error = new String[] {""};
				String[] result = new String[] {""};

				// The verb itself is passed as the description, which makes getFileAttribute
				// return the modification time.
				if (this.getFileAttribute(tokens[1], command, result, error)) {
					reply(213, result[0]); 
				}	
				else {
					reply(550, "Failed to get file modified time for \"" + tokens[1] + "\" - " + error[0]);                    
				}                    
			}                    
		}	
		else if (command.equals("DELE")) {
			if (count != 1)
				reply(501, "Syntax error in parameters or arguments");
			else {
				tokens[1] = this.resolvePath(tokens[1]);
				String[] error = new String[] {""};
				currentFile = tokens[1];
	
				if (deleteFile(tokens[1], error)) {
					reply(250, "File \"" + tokens[1] + "\" was deleted successfully.");
				}
				else
					reply(450, "Failed to delete file \"" + tokens[1] + "\" - " + error[0]);                    
			}                
		}
		else if (command.equals("RMD")) {
			if (count != 1)
				reply(501, "Syntax error in parameters or arguments");
			else {
				// RMD and MKD resolve against the current directory the same way resolvePath does.
				tokens[1] = DirListing.normalizePath(getCurrentDirectory(), tokens[1]);
				String[] error = new String[] {""};
	
				if (removeDirectory(tokens[1], error)) {
					reply(250, "Directory \"" + tokens[1] + "\" was deleted successfully.");
				}
				else
					reply(450, "Failed to remove directory \"" + tokens[1] + "\" - " + error[0]);                    
			}                            
		}
		else if (command.equals("MKD")) {
			if (count != 1)
				reply(501, "Syntax error in parameters or arguments");
			else {
				tokens[1] = DirListing.normalizePath(getCurrentDirectory(), tokens[1]);
				String[] error = new String[] {""};
	
				if (createDirectory(tokens[1], error)) {
					reply(257, "Directory \"" + tokens[1] + "\" was created successfully.");
				}
				else
					reply(450, "Failed to create directory \"" + tokens[1] + "\" - " + error[0]);                    
			}                    
		}
		else if (command.equals("RNFR")) {
			if (count != 1)
				reply(501, "Syntax error in parameters or arguments");
			else {
				tokens[1] = this.resolvePath(tokens[1]);
				this.currentFile = tokens[1];
	
				// The file system is consulted only when the account has a root directory;
				// otherwise the source is always accepted with 350.
				if (getRootDirectory().length() > 0) {
					File file = this.resolveFile(tokens[1]);
					if (!file.exists()) {
						param = "\"" + tokens[1] + "\" not found.";
						reply(550, param);
					}
					else {
						param = "\"" + tokens[1] + "\" exists, ready for destination name.";
						reply(350, param);
					}
				}
				else {
					reply(350, "\"" + tokens[1] + "\" exists, ready for destination name.");
				}
			}
		}
		else if (command.equals("STRU")) {
			// STRU accepts only F and MODE accepts S or Z, case-insensitively. A refused MODE Z
			// also switches compression off for channels opened later.
			if (count == 1 && tokens[1].toUpperCase().equals("F")) {
				reply(200, "Set STRU 'F' successfully.");
			}
			else {
				reply(504, "STRU don't support parameters other than 'F'.");
			}
		}
		else if (command.equals("MODE")) {
			if (count == 1 && tokens[1].toUpperCase().equals("S")) {
				reply(200, "Set MODE 'S' successfully.");
			}
			else if (count == 1 && tokens[1].toUpperCase().equals("Z")) {
				
				boolean supportZlib = this.server != null && this.server.isAllowCompression();
				if (supportZlib) {
					this.zlibMode = true;
					reply(200, "Set MODE 'Z' successfully.");
				} else {
					this.zlibMode = false;
					reply(504, "MODE Z not enabled");
				}
			}
			else {
				reply(504, "MODE don't support parameters other than 'S' and 'Z'.");
			}
		}
		else if (command.equals("RNTO")) {
			if (count != 1)
				reply(501, "Syntax error in parameters or arguments");
			else {
				tokens[1] = resolvePath(tokens[1]);
				String[] error = new String[] {""};
				// The source is currentFile, so it is the path named by whichever file command
				// came last, normally the RNFR just before.
				if (renameFile(this.currentFile, tokens[1], error)) {                    
					reply(250, "Renamed \"" + currentFile + "\" to \"" + tokens[1] + "\" successfully.");
				}
				else {
					reply(450, "Failed to rename \"" + currentFile + "\" to \"" + tokens[1] + "\" - " + error[0]);                    
				}                    
			}                    
		}
		else if (command.equals("SIZE")) {
			if (count != 1)
				reply(501, "Syntax error in parameters or arguments");
			else {
				tokens[1] = resolvePath(tokens[1]);
				String[] attr = new String[] {""};
				String[] error = new String[] {""};
				if (getFileAttribute(tokens[1], command, attr, error)) {                    
					reply(213, attr[0]);
				}
				else {
					reply(450, "Failed to get size of \"" + tokens[1] + "\" - " + error[0]);
				}                    
			}                    
		}
		else if (command.equals("TYPE")) {
			if (count == 1 && (tokens[1].equals("A") || tokens[1].equals("I"))) {
				transferType = tokens[1].equals("A") ? 1 : 2;
				reply(200, "Type set to " + tokens[1]);
			}
			else {
				reply(501, "Unsupported type. Supported types are 'I' and 'A'");
			}
		}
		else if (command.equals("NLST") || command.equals("LIST") || command.equals("MLSD")) {
			String[] list = new String[] {""};
			// A bare listing command resolves an empty path against the current directory.
			param = this.resolvePath((count == 1 ? tokens[1] : ""));
			String[] error = new String[] {""};
			if (this.dataChannel == null) {
				reply(425, "Use PORT or PASV first.");
				return;
			}
			reply(150, "Opening data channel for directory listing of \"" + param + "\"");
			while (!this.dataChannel.isConnected()) {
				this.waitRemaining();
			}

			// The listing is sent as UTF-8 on the data channel, and the 226 waits until the
			// channel has finished sending. Unlike RETR, the whole listing is therefore complete
			// before this command returns.
			if (listDirectory(command, param, list, error)) {
				this.dataChannel.sendBytes(StringUtil.toUtf8(list[0]));
				while (this.dataChannel.isSending()) {
					waitRemaining();
				}
				this.reply(226, "Successfully transferred \"" + param + "\"");
			}
			else
				reply(503, "Failed to list directory - " + error[0]);
		}
		else if (command.equals("MLST")) {
			String[] list = new String[] {""};
			param = this.resolvePath((count == 1 ? tokens[1] : ""));
			String[] error = new String[] {""};

			if (listDirectory(command, param, list, error)) {
				// MLST returns its result on the control connection with code -1, so the listing
				// text is sent exactly as produced.
				reply(-1, list[0]);
			}
			else
				reply(503, "Failed to list directory - " + error[0]);
		}
		else if (command.equals("HELP")) {
			// A multi-line reply that carries its own closing "214 Have a nice day." line.
			this.sendResponse(214, "-The following commands are recognized:" + newLine +
					" ABOR   ADAT   ALLO   APPE   AUTH   CDUP   CLNT   CWD" + newLine +
					" DELE   EPRT   EPSV   FEAT   HASH   HELP   LIST   MDTM" + newLine +
					" MFMT   MKD    MLSD   MLST   MODE   NLST   NOOP   OPTS" + newLine +
					" PASS   PASV   PBSZ   PORT   PROT   PWD    QUIT   REST" + newLine +
					" RETR   RMD    RNFR   RNTO   SITE   SIZE   STOR   STOU" + newLine +
					" SYST   TYPE   USER" + newLine +
					"214 Have a nice day.", false);
		}					
		else if (command.equals("ALLO")) {
			this.sendResponse(202, "OK", false);
		}
		else if (command.equals("ACCT")) {
			this.sendResponse(202, "OK", false);
		}
		else if (command.equals("NOOP")) {
			this.sendResponse(200, "OK", false);
		}
		else if (command.equals("PBSZ")) {                    
			reply(200, "OK"); 
		}
		else if (command.equals("PROT")) {                    
			reply(200, "OK"); 
		}
		else if (command.equals("QUIT")) {
			// Any pending transfer is closed first, and finishTransfer sends its 421 before the
			// 221.
			closeTransfer(210, "Disconnected by the client");
			reply(221, "Goodbye"); 
		}
		else
		{
			// The handler receives a default 500 reply in a one-element array and may replace it.
			// The result is sent verbatim, so a replacement must include its own code.
			String[] parameter = new String[1];
			parameter[0] = "500 Command \"" + command + "\" Unrecognized";
			server.fireSessionInfo(getClientId(), command, param, parameter);
			reply(-1, parameter[0]);
		}
	}

	private void openDataConnection(boolean bPassive, String portParameter) {
		// Each call builds a new channel and copies the control connection's socket, buffer,
		// firewall and TLS settings into it.
		dataChannel = new DataInterfaceConnection(this, syncObject);

		dataChannel.setCharsetPair(server.getCharset());
		if (!StringUtil.isNullOrEmpty(localHost))
			dataChannel.setLocalHost(getLocalHost());
		dataChannel.setTimeout(this.dataTimeout);
		dataChannel.setModeZ(this.zlibMode);
		dataChannel.setModeZLevel(this.zlibLevel);
		try {
			dataChannel.setFirewallSettings(this.getFirewallSettings()); //throws ProtocolException
			dataChannel.setFirewallListener(false);
			dataChannel.setLingerTime(getLingerTime());
			dataChannel.setConnectionTimeout(getConnectionTimeout());
			dataChannel.setEol(getEol());
			dataChannel.setSingleLineMode(isSingleLineMode());
			dataChannel.setLinger(isLinger());
			dataChannel.setTcpNoDelay(isTcpNoDelay());
			dataChannel.setKeepAliveInterval(getKeepAliveInterval());
			dataChannel.setKeepAliveTime(getKeepAliveTime());
			dataChannel.setTcpKeepAlive(isTcpKeepAlive());
			dataChannel.setOutBufferSize(blockSize); 
			dataChannel.setInBufferSize(transferBufferSize); 
			dataChannel.setCloseStreamAfterTransfer(isCloseStreamAfterTransfer());                    
			dataChannel.setMaxTransferRate(getMaxTransferRate());
			dataChannel.setSslProvider(getSslProvider());
			dataChannel.setDomain(getDomain());
			dataChannel.setAllowPlatformAes(isAllowPlatformAes());
			dataChannel.setSslStatusListener(getSslStatusListener());
			dataChannel.setSslProtocol(getSslProtocol());
			dataChannel.setLogSslPackets(isLogSslPackets());
			dataChannel.setCertSubject(getCertSubject());
			dataChannel.setSslCipherStrength(getSslCipherStrength());
			dataChannel.setSslEnabledCipherSuites(getSslEnabledCipherSuites());
			dataChannel.setSslEnabledProtocols(getSslEnabledProtocols());
			dataChannel.setTls12SupportedGroups(getTls12SupportedGroups());
			dataChannel.setTls13SupportedGroups(getTls13SupportedGroups());
			dataChannel.setTls13KeyShareGroups(getTls13KeyShareGroups());
			dataChannel.setTls13SignatureAlgorithms(getTls13SignatureAlgorithms());
			dataChannel.setFirewallStage(getFirewallStage()); 
			dataChannel.setAllowNoCloseNotify(isDataAllowNoCloseNotify());
			// Data TLS mode is 3, the value AUTH treats as disabled, when AUTH has not started TLS
			// and the control connection is not implicit; otherwise it is 0.
			dataChannel.setSslMode(!tlsStarted && getSslMode() != 1 ? 3 :0);
			dataChannel.setSslClientMode(false);
			dataChannel.setSslCertificate(this.getSslCertificate());
			dataChannel.setDefaultSslMode(this.getDefaultSslMode());
			dataChannel.setEventTargets(this);
			dataChannel.setSslEnableRenegotiation(isSslEnableRenegotiation());
			dataChannel.sslBufferSize=sslBufferSize;
			dataChannel.setNoLmResponseNtlmV1(isNoLmResponseNtlmV1());
			dataChannel.setUseSystemSspi(isUseSystemSspi());
			dataChannel.setReuseSslSession(this.isActiveAllowed());

			if (this.isActiveAllowed()) {
				dataChannel.setAcceptServerCert(this.getAcceptServerCert());
				dataChannel.setSslTrustObject(getSslTrustObject());
			}
			if (this.isActiveAllowed()) {
				dataChannel.setSslSessionObject(getSslSessionObject());
			}
			if (!StringUtil.isNullOrEmpty(localHost)) {
				dataChannel.setLocalHost(getLocalHost());
			}

		} catch (ProtocolException ex) {
			// A failed settings copy is only reported; the channel is still configured and
			// connected below.
			onError(ex.getErrorCode(), ex.getMessage());
		}	

		if (!bPassive) {
			// active mode
			String[] parameter = StringUtil.split(portParameter, " ", true, false);
			dataChannel.setTimeout(20); 
			dataChannel.setRemoteHost(parameter[0]);
			dataChannel.setRemotePort((int) StringUtil.parseNumber(parameter[1]));

		} else {		
			// passive mode
			if (server != null) {
				dataChannel.setPortRange(server.getPassivePortRange());
				dataChannel.setPortRange(server.getPassivePortRange());
			}
		}

		// A passive channel binds a port within the server's range, and the bound port is then
		// reported to the server through setDIPort.
		dataChannel.connect(bPassive);

		if (bPassive) {
			// report the port the data channel is bound to
			if (server != null)
				server.setDIPort(dataChannel.getBoundPort());
		}	

	}

	/**
	 *  Closes the active data channel connection if there is one open. 
	 *  
	 */
	private boolean closeTransfer(int code, String message) {
		try {
			if (dataChannel != null) {
				// A channel that is still sending marks a download, so it is reported with
				// direction 1; otherwise direction 0, an upload.
				boolean cnn = dataChannel.isSending();
				dataChannel.close();
				if (pendingPath != null) {
					// A negative code lets this method pick one: 204 for an interrupted download,
					// 206 otherwise. For example, ABOR during RETR gives finishTransfer(1, 204,
					// ...) and a 450 download failure reply.
					if (code < 0) {
						code = 206;
						if (cnn)
							code = 204;
					}
					finishTransfer(cnn ? 1 : 0, code, message);
				}
			}
			// Returns true even when there is no channel or no pending transfer; only an exception
			// yields false.
			return true;
		} catch(Exception ex) {
			return false;
		}
	}                    

	/**
	 * This method formats data connection parameters for a PASV or EPSV reply.
	 * @return IP address and port represented as string (a1,a2,a3,a4,p1,p2), or (|||port|) for EPSV
	 */
	private String formatPassiveAddress(boolean epsv) {
		// The server's passive address, when set, replaces the channel's local host in the reply.
		String ip = dataChannel.getLocalHost();                    
		int port = dataChannel.getLocalPort();                    
		if (server != null && !StringUtil.isNullOrEmpty(server.getPassiveAddress()))
			ip = server.getPassiveAddress();                    
		if (epsv)
			return "(|||" + port + "|)";
		else {
			StringBuffer res = new StringBuffer();
			if (ip.equals("0.0.0.0"))
				ip = NetworkUtils.getLocalIPv4Address();
			res.append("(");                    
			String[] sl = StringUtil.split(ip, ".", true, true);                    
			for (int i=0; i<sl.length;i++) {
				res.append(sl[i]);
				res.append(",");
			}
			// The port is sent as high byte and low byte. For example, port 50000 gives 50000 >> 8
			// = 195 and 50000 & 0xff = 80, ending the reply with "195,80)".
			return res.append((port >> 8) + ",").append((port & 0xff) + ")").toString();
		}                    
	}                    

	/**
	 *  This method parses data connection parameter string from a PORT or EPRT command.
	 */
	private String parsePortAddress(String params, boolean epsv) {
		String[] parameter;
		if (epsv) {
			// The split must yield exactly three fields; the second is taken as the host and the
			// third as the port.
			parameter = StringUtil.split(params, "|", true, true);
			if (parameter.length != 3)
				return null;
			else
				return parameter[1] + " " +  parameter[2];
		} else {
			parameter = StringUtil.split(params, ",", true, false);
			try {
				// Six comma-separated numbers become "h1.h2.h3.h4 port" with port = p5 * 256 + p6;
				// for example, "...,195,80" gives port 50000. A wrong field count or any parse
				// failure yields null.
				if (parameter.length == 6)
					return ((int)StringUtil.parseNumber(parameter[0])) + "." + ((int)StringUtil.parseNumber(parameter[1])) +
					"." + ((int)StringUtil.parseNumber(parameter[2])) + "." + ((int) StringUtil.parseNumber(parameter[3])) +
					" " + (((int)StringUtil.parseNumber(parameter[4])) * 256 + ((int)StringUtil.parseNumber(parameter[5])));
				else
					return null;
			} catch (Exception ex) {
				return null;
			}
		}                    
	}                    

	/**
	 *  True if the host in a parsed PORT or EPRT parameter is the address of the client on the control connection.
	 */
	private boolean isClientAddress(String portParameter) {
		try {
			String host = StringUtil.split(portParameter, " ", true, false)[0];
			// Comparing InetAddress values lets different textual forms of the same address match;
			// lookup failures count as a mismatch.
			return InetAddress.getByName(host).equals(InetAddress.getByName(getRemoteHostIp()));
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * The full name of the file
	 */
	private String resolvePath(String targetPath) {
		return DirListing.normalizePath(getCurrentDirectory(), targetPath);
	}

	/**
	 *  Returns a handle to a file for the specified FTP path.
	 */
	private File resolveFile(String path) {
		// Maps the remote path, relative to the home directory, to a file under the root
		// directory. Returns null without a root directory, so callers check the root first.
		path = resolvePath(path);
		if (getRootDirectory().length() > 0)
			return new File(DirListing.resolveRelativePath(getRootDirectory(), getHomeDirectory(), path));	
		return null;
	}

	public void onDataError(DataInterfaceConnection socket, int code, String message) {
		// Data channel errors are reported as disconnected events, marked with a "[DI]" prefix.
		if (server != null)
			server.fireDisconnected(getClientId(), code, "[DI] " + message);                	
	}

	public void onDataStatus(DataInterfaceConnection socket, int port) {                
		onTransfer(port);
	}

	public void onDataNotice(DataInterfaceConnection socket, String message) {
		if (server != null)
			server.fireSSLStatus(getClientId(), "[DI] " + message);
	}

	public void onDataLog(DataInterfaceConnection socket, int logLevel, String message, String origin) {
		if (getLogLevel() >= logLevel)
			server.fireLog(getClientId(), logLevel, "[DI] " + message, origin);
	}

	public void setPortStatus(int statusCode) { 
		if (server != null)
			server.fireStatus(getClientId(), getCurrentFile(), statusCode);
	}

	public void reportData(int direction, long transferred, byte[] data) {
		if (server != null)
			server.fireDataReceived(this.getClientId(), this.getCurrentFile(), direction, transferred, data);
	}

	/**
	 * Called when a transfer on the data channel ends; direction 1 is a download, 0 an upload.
	 */ 
	public void finishTransfer(int direction, int status, String description) {
		
		// The reply event fires first. The matching completion event then gets status and
		// description arrays that its handler may change before the final reply is chosen.
		if (server != null) {
			server.fireReplyEvent(this.getClientId(), this.getCurrentFile(), direction, status, description);
		}

		int[] statusCode = new int[] {status};
		String[] description2 = new String[]{description};

		if (direction == 1) {
			// notify custom server
			if (server != null) {
				server.fireFileUpload(getClientId(), pendingPath, dataChannel == null ? 0 : dataChannel.getRestartOffset(),
						false, new String[]{pendingLocalPath}, statusCode, description2);
			}
			// The reply code is chosen from the original status while the text comes from the
			// handler: 301 gives 426, 210 gives 421 and any other failure gives 450.
			if (statusCode[0] != 0) {
				onError(statusCode[0], description2[0]);
				if (status == 301) {
					this.reply(426, description2[0]);
				}
				else if (status == 210) {
					this.reply(421, description2[0]);
				}
				else {
					this.reply(450, "Failed to download file \"" + pendingPath + "\" - " + description2[0]);
				}
			}
			else
				this.reply(226, "Successfully transferred \"" + pendingPath + "\"");
		}

		if (direction == 0) {
			// notify custom server
			if (server != null) {
				// Append and unique flags come from lastCommand, the verb that started the upload.
				boolean append = lastCommand.equalsIgnoreCase("APPE");
				boolean unique = lastCommand.equalsIgnoreCase("STOU");
				server.fireFileStatus(getClientId(), pendingPath, dataChannel == null ? 0 : dataChannel.getRestartOffset(),
						append, unique, false, new String[]{pendingLocalPath}, statusCode, description2);
			}
			if (statusCode[0] != 0) {
				onError(statusCode[0], description2[0]);
				if (status == 301) {
					this.reply(426, description2[0]);
				}
				else if (status == 210) {
					this.reply(421, description2[0]);
				}
				else {
					reply(450, "Failed to upload file \"" + pendingPath + "\" - " + description2[0]);
				}
			}
			else
				reply(226, "Successfully transferred \"" + pendingPath + "\"");
		}

		// Clearing these ends the pending state, so processCommand accepts commands other than
		// ABOR again.
		pendingPath = null;
		pendingLocalPath = null;
	}

 	/**
	 * Asks the server to check the user name and password.
	 * @param userName The username of the user.
	 * @param password Client's password.
	 * @return true if login succeeded.
	 */
	public boolean authenticate(String userName, String password) {
		// The session itself is passed so the server handler can work with it.
		return server.authenticateUser(this, userName, password);
	}                    

	/**
	* This method is responsible for the download logic. It is called from RETR command
	* and must initialize a core data channel in order to initiate download mechanism.
	*/
	public int downloadFile(String fileName, String[] message) {
		int[] statusCode = new int[] {0};
		String localPath[] = new String[]{""};		
		// The local path is resolved only when a root directory exists. The before event gets it
		// in a one-element array and may change or clear it, and may set a stream or file data
		// instead.
		if (fileInput == null && getRootDirectory().length() > 0) {
			try {
				File f = resolveFile(fileName);
				if (f != null)
					localPath[0] = f.getCanonicalPath();
			}
			catch(Exception ex) {}
		}
		fileInput = null;
		server.fireFileUpload(getClientId(), fileName, dataChannel.getRestartOffset(), true, localPath, statusCode, message);

		if (statusCode[0] != 0) {
			onError(statusCode[0], message[0]);
			dataChannel.close();
			return 1;
		}

		// File data takes priority: when present it replaces any stream or file chosen below.
		boolean fileBufUsed = (fileData != null && fileData.length != 0);

		if (fileInput == null && !fileBufUsed && !StringUtil.isNullOrEmpty(localPath[0])) {
			pendingLocalPath = localPath[0];
			File f = new File(localPath[0]);
			if (f.isFile()) {
				try {
					fileInput = new FileInputStream(f.getCanonicalPath());
					// A REST offset is applied by skipping that many bytes of the local file
					// before sending.
					if (dataChannel.getRestartOffset() > 0) {
						((FileInputStream) fileInput).skip(dataChannel.getRestartOffset());
						logInfo("Restart transferring file from " + dataChannel.getRestartOffset() + ".");
					}

					logInfo("Downloaded server file at \"" + fileName + "\"(" + f.getCanonicalPath() + ")");
				} catch (IOException e) {
					statusCode[0] = 203;
					message[0] = "Failed to create input file stream: " + ProtocolException.describe(e);
					dataChannel.close();
					return 1;
				}
			}
			else {
				statusCode[0] = 203;
				message[0] = "File \"" + fileName + "\" does not exist.";
				dataChannel.close();
				return 1;
			}
		}
		else if (fileInput != null && !fileBufUsed) {
			logInfo("Downloaded server file at \"" + fileName + "\"(InputStream)");
		}


		if (fileBufUsed) {
			logInfo("Downloaded server file at \"" + fileName + "\"(FileData)");
			fileInput = new ByteArrayInputStream(fileData);
			fileData = EMPTY_BYTES;
		}

		if (fileInput != null) {
			dataChannel.setInputStream(fileInput);
			fileInput = null;
			this.pendingPath = fileName;
			// Starts sending from the stream in the background, and notifyTarget wakes whatever
			// waits on syncObject. The final reply comes later from finishTransfer.
			this.dataChannel.sendBytes((byte[])null);
			NetworkUtils.notifyTarget(syncObject);

			return 2;
		}
		else {
			// Reached when no source exists, for example without a root directory and with nothing
			// supplied by the handler. The after event decides the outcome: a nonzero status
			// returns 1, otherwise 0 makes RETR reply 226.
			server.fireFileUpload(getClientId(), fileName, dataChannel == null ? 0 : dataChannel.getRestartOffset(), false, localPath, statusCode, message);
			if (statusCode[0] != 0) {
				onError(statusCode[0], message[0]);
				this.dataChannel.close();
				return 1;
			}
		}

		return 0;
	}

	/**
	* This method is responsible for the upload logic. It is called from STOR, STOU and APPE
	* commands and must initialize a core data channel in order to initiate the transfer procedure.
	*/
	public int uploadFile(String fileName, boolean append, boolean unique, String[] message, String[] uniqueName) {
		int[] statusCode = new int[] {0};
		// The permission failure is only preset; the before event's handler can reset the status
		// to 0 and allow the upload.
		if (account == null || !account.isWritable()) {
			statusCode[0] = 209;
			message[0] = "No permission to upload file \"" + fileName + "\" for user \"" + getUser() + "\"";
		}

		String[] localPath = new String[] {""};
		if (fileOutput == null && getRootDirectory().length() > 0) {
			try {
				File f = resolveFile(fileName);
				if (f != null)
					localPath[0] = f.getCanonicalPath();
			}
			catch(Exception ex) {}
		}
		fileOutput = null;
		server.fireFileStatus(getClientId(),  fileName, dataChannel == null ? 0 : dataChannel.getRestartOffset(),
				lastCommand.equalsIgnoreCase("APPE"), lastCommand.equalsIgnoreCase("STOU"), true, localPath, statusCode, message);
		if (statusCode[0] != 0) {
			onError(statusCode[0], message[0]);
			dataChannel.close();
			return 1;
		}

		if (fileOutput == null && !StringUtil.isNullOrEmpty(localPath[0])) {
			pendingLocalPath = localPath[0];
			File f = new File(localPath[0]);
			if (f.isFile()) {
				// For STOU onto an existing file, DirListing.uniqueFile picks a new file and
				// returns its extension and base part. The reported name gets base[0] inserted
				// before the extension, so "/up/a.txt" becomes "/up/a" + base[0] + ".txt".
				if (unique) {
					// make unique file name
					try {
						String uniquePath = f.getCanonicalPath();
						String [] extension = new String[1];
						String [] base = new String[1];
						f = DirListing.uniqueFile(uniquePath, extension, base);

						if (fileName.endsWith(extension[0]))
							fileName = fileName.substring(0, fileName.length() - extension[0].length()) + base[0] + extension[0];

						if (uniqueName != null)
							uniqueName[0] = fileName;

					} catch (IOException e) {
						statusCode[0] = 206;
						message[0] = "Failed to get unique file name: " + ProtocolException.describe(e);

						dataChannel.close();
						return 1;
					}
				}
				else if (!append && dataChannel.getRestartOffset() <= 0 && !server.isAllowOverwrite()) {
					statusCode[0] = 205;
					message[0] = "The file \"" + fileName + "\" already exists and Overwrite is false.";

					dataChannel.close();
					return 1;
				}
			}
			try {
				String name = f.getCanonicalPath();
				// With a REST offset, the file is opened for random access and writing starts at
				// that offset. Otherwise a buffered FileOutputStream either appends or truncates
				// according to the append flag.
				if (dataChannel.getRestartOffset() > 0) {
					fileOutput = new RandomAccessFileOutputStream(name, true);
					((RandomAccessFileOutputStream) fileOutput).seek(dataChannel.getRestartOffset());
					logInfo("Restart transferring file from " + dataChannel.getRestartOffset() + ".");
				}
				else
					fileOutput = new BufferedOutputStream(new FileOutputStream(name, append));

				logInfo("Uploaded client file to server at \"" + fileName + "\"(" + name + ")");
			} catch (IOException e) {
				statusCode[0] = 203;
				message[0] = "Failed to create output file stream: " + ProtocolException.describe(e);
				dataChannel.close();
				return 1;
			}
		}
		else if (fileOutput != null) {
			logInfo("Uploaded client file to server at \"" + fileName + "\"(OutputStream)");
		}

		if (fileOutput == null) {
			logInfo("Uploaded client file to server at \"" + fileName + "\"(FileData)");
			// Without a local file or a handler-supplied stream, the incoming data is written to a
			// ResultOutputStream bound to this session.
			fileOutput = new ResultOutputStream(this, append);
		}

		if (fileOutput != null) {
			dataChannel.setOutputStream3(fileOutput);
			fileOutput = null;
			this.pendingPath = fileName;
			// Receiving runs in the background and the method returns 2; finishTransfer later
			// sends the final reply and clears pendingPath.
			dataChannel.startReceiving();
			NetworkUtils.notifyTarget(syncObject);

			return 2;
		}
		else {
			statusCode[0] = 206;
			message[0] = "The home directory is empty and an output stream is not specified.";
		}

		dataChannel.close();
		return 1;
	}

	/**
	* This method is responsible for the file deletion logic. It is called from DELE command.
	*/
	public boolean deleteFile(String fileName, String[] message) {
		int[] status = new int[] {0};
		// As in uploadFile, the 209 denial is preset and the before event may override it.
		if (account == null || !account.isDeletable()) {
			status[0] = 209;
			message[0] = "No permission to delete file \"" + fileName + "\" for user \"" + getUser() + "\"";
		}

		server.fireFileDelete(getClientId(), fileName, true, status, message);
		if (status[0] != 0) {
			onError(status[0], message[0]);
			return false;
		}

		// Local deletion happens only with a root directory; a missing or undeletable file sets
		// 207, which the after event can still clear.
		if (getRootDirectory().length() > 0) {
			File f = resolveFile(fileName);
			if (f.isFile()) {
				if (!f.delete()) {
					status[0] = 207;
					message[0] = "The file \"" + fileName + "\" cannot be deleted.";
				}
				else
					logInfo("Deleted file \"" + fileName + "\" successfully");
			}
			else {
				status[0] = 207;
				message[0] = "The file \"" + fileName + "\" does not exist.";
			}
		}

		server.fireFileDelete(getClientId(), fileName, false, status, message);
		if (status[0] != 0) {
			onError(status[0], message[0]);
			return false;
		}

		return true;
	}                    

	/**
	 * This method is responsible for the rename operation. It is called from RNTO command
	 * and must move the file.
	 */
	public boolean renameFile(String fromFileName, String toFileName, String[] message) {
		int[] status = new int[] {0};
		if (account == null || !account.canRename()) {
			status[0] = 209;
			message[0] = "No permission to rename \"" + fromFileName + "\" to \"" + toFileName + "\" for user \"" + getUser() + "\"";
		}

		// The before and after events carry both names, and the handler may veto or override
		// through the status array.
		server.firePassiveTransfer(getClientId(), fromFileName, toFileName, true, status, message);

		if (status[0] != 0) {
			onError(status[0], message[0]);
			return false;
		}

		if (getRootDirectory().length() > 0) {
			File src = resolveFile(fromFileName);
			File dst = resolveFile(toFileName);

			// File.renameTo reports failure as false, which becomes status 208 for the after event
			// to see.
			if (!src.renameTo(dst)) {
				status[0] = 208;
				message[0] = "Failed to rename file \"" + fromFileName + "\" to \"" + toFileName + "\"";
			}
			else {
				try {
					logInfo("Renamed file \"" + fromFileName + "\" to \"" + toFileName + "\" successfully");
				} catch(Exception ex) {}
			}
		}

		server.firePassiveTransfer(getClientId(), fromFileName, toFileName, false, status, message);
		if (status[0] != 0) {
			onError(status[0], message[0]);
			return false;
		}

		return true;
	}                    

	/**
	 * This method is responsible for returning information about the size or the last modification time of the specified file.
	 */
	public boolean getFileAttribute(String path, String description, String[] response, String[] message) {
		int[] status = new int[] {0};

		// SIZE uses the download event and MDTM the directory event, in both the before and the
		// after phase.
		if (description.equals("SIZE"))
			server.fireFileDownload(getClientId(), path, true, response, status, message);
		else
		if (description.equals("MDTM"))
			server.fireDirectoryOp(getClientId(), path, true, response, status, message);

		if (status[0] != 0) {
			onError(status[0], message[0]);
			return false;
		}

		// A handler that fills response[0] settles the result, and the local lookup and after
		// event are skipped.
		if (response[0].length() > 0)
			return true;

		if (getRootDirectory().length() > 0) {
			File f = resolveFile(path);
			if (!f.exists()) {
				status[0] = 303;
				message[0] = "The file \"" + path + "\" does not exist.";
			}
			else {
				// SIZE answers with the byte length; MDTM answers with the modification time in
				// the pattern "yyyyMMddHHmmss.SSS".
				if (description.equals("SIZE"))
					response[0] = f.length() + "";
				else
				if (description.equals("MDTM"))
					response[0] = new DateTime(f.lastModified()).format2("yyyyMMddHHmmss.SSS");
			}
		}

		if (description.equals("SIZE"))
			server.fireFileDownload(getClientId(), path, false, response, status, message);
		else
		if (description.equals("MDTM"))
			server.fireDirectoryOp(getClientId(), path, false, response, status, message);

		if (status[0] != 0) {
			onError(status[0], message[0]);
			return false;
		}

		return true;
	}
                   
	/**
	 * This method is responsible for the logic of listing of the files. It is called from LIST, NLST, MLSD and MLST commands.
	 */
	public boolean listDirectory(String description, String path, String [] response, String[] message) {        
		int[] status = new int[1];
		logInfo("List directory \"" + path + "\"");                    

		// The listing format comes from the server's getIncludeFiletimeAge, or -1 without a
		// server.
		int listingFormat = server == null ? -1 : server.getIncludeFiletimeAge();
		status[0] = 0;

		String[] localPath = new String[] {""};
		if (getRootDirectory().length() > 0)
			localPath[0] = DirListing.resolveRelativePath(getRootDirectory(), getHomeDirectory(), path);	

		listingEntries = new Vector();
		server.fireRenameEvent(getClientId(), path, description, true, localPath, response, status, message);

		if (status[0] != 0) {
			onError(status[0], message[0]);
			listingEntries = null;
			return false;
		}

		// Entries added during the before event are formatted into the response, which then ends
		// the listing without reading the disk.
		if (listingEntries.size() > 0) {
			response[0] = DirListing.formatListing(description, path, newLine, account, listingEntries, listingFormat, this);
			listingEntries = null;
		}                    

		if (response[0].length() > 0)
			return true;                    

		// Only when nothing was supplied and a root directory exists is the local directory listed
		// into response[0].
		if (!StringUtil.isNullOrEmpty(localPath[0]))
			DirListing.listDirectory(localPath[0], path, description, newLine, response, account, listingFormat, status, message);

		listingEntries = new Vector();                    
		// The after event can still add entries, and these replace the local listing.
		server.fireRenameEvent(getClientId(), path, description, false, localPath, response, status, message);
		if (status[0] != 0) {
			onError(status[0], message[0]);
			listingEntries = null;
			return false;
		}                    

		if (listingEntries.size() > 0) {
			response[0] = DirListing.formatListing(description, path, newLine, account, listingEntries, listingFormat, this);
			listingEntries = null;
		}                    

		return true;                    
	}                    

	/**
	 * This method is responsible for folder changing operation. It is called from CWD and CDUP commands.
	 */
	public boolean changeDirectory(String currentDir, String requestedDir, String[] message) {        
		int[] status = new int[1];
		server.fireDirectoryChange(getClientId(), currentDir, requestedDir, true, status, message);

		if (status[0] != 0) {
			onError(status[0], message[0]);
			return false;
		}

		if (getRootDirectory().length() > 0) {
			// With a root directory, the target must be a directory under it; otherwise this
			// returns 203 without an error event.
			if (!DirListing.isDirectoryUnder(getRootDirectory(), getHomeDirectory(), requestedDir)) {
				status[0] = 203;
				message[0] = "Directory \"" + requestedDir + "\" does not exist.";
				return false;                    
			}                    
		}                    
		// The directory is already changed when the after event runs, and a nonzero status there
		// returns false without restoring it.
		setCurrentDirectory(requestedDir);                    

		server.fireDirectoryChange(getClientId(), currentDir, requestedDir, false, status, message);

		if (status[0] != 0) {
			onError(status[0], message[0]);
			return false;                    
		}                    

		return true;                    
	}                    

	/**
	 * This method is responsible for deleting a directory.
	 */
	public boolean removeDirectory(String directoryPath, String[] message) {                
		logInfo("Remove directory \"" + directoryPath + "\"");

		int[] status = new int[] {0};
		if (account == null || !account.canRemoveDirectory()) {
			status[0] = 209;
			message[0] = "No permission to remove directory \"" + directoryPath + "\" for user \"" + getUser() + "\"";
		}

		server.fireFileTransfer(getClientId(), directoryPath, true, status, message);

		if (status[0] != 0) {
			onError(status[0], message[0]);
			return false;
		}

		if (getRootDirectory().length() > 0) {
			String localDir = DirListing.resolveRelativePath(getRootDirectory(), getHomeDirectory(), directoryPath);
			File dir = new File(localDir);
			if (dir.isDirectory()) {
				// File.delete removes only an empty directory, so a directory with contents yields
				// 207.
				if (!dir.delete()) {
					status[0] = 207;
					message[0] = "The directory \"" + localDir + "\" cannot be deleted.";
				}
			}
			else {
				status[0] = 207;
				message[0] = "The directory \"" + localDir + "\" does not exist.";
			}
		}

		server.fireFileTransfer(getClientId(), directoryPath, false, status, message);

		if (status[0] != 0) {
			onError(status[0], message[0]);
			return false;
		}

		return true;
	}

	/**
	 * This method is responsible for creating a directory.
	 */
	public boolean createDirectory(String directoryPath, String[] message) {
		logInfo("Create directory \"" + directoryPath + "\"");
		int[] status = new int[] {0};
		if (account == null || !account.canCreateDirectory()) {
			status[0] = 209;
			message[0] = "No permission to create directory \"" + directoryPath + "\" for user \"" + getUser() + "\"";
		}

		server.fireFileCreate(getClientId(), directoryPath, true, status, message);
		if (status[0] != 0) {
			onError(status[0], message[0]);
			return false;
		}

		if (getRootDirectory().length() > 0) {             
			String localDir = DirListing.resolveRelativePath(getRootDirectory(), getHomeDirectory(), directoryPath);
			File dir = new File(localDir);
			if (!dir.isDirectory()) {
				// mkdirs also creates missing parents, and an existing directory counts as
				// success.
				if (!dir.mkdirs()) {
					status[0] = 208;
					message[0] = "Failed to create directory \"" + localDir + "\".";
				}
			}
		}                    

		server.fireFileCreate(getClientId(), directoryPath, false, status, message);
		if (status[0] != 0) {
			onError(status[0], message[0]);
			return false;
		}

		return true;
	}

	/**
	 * This method is responsible for setting file modification date and time.
	 */
	public boolean setFileTime(String path, String time, String[] message) {                    
		// No events are fired. Without a root directory nothing is changed and true is returned;
		// otherwise DirListing.setModifiedTime does the work and fills message on failure.
		if (getRootDirectory().length() > 0) {
			String p = DirListing.resolveRelativePath(getRootDirectory(), getHomeDirectory(), path);
			return DirListing.setModifiedTime(p, time, message);
		}
		return true;
	}                    

	// internal logging
	public void logInfo(String info) {
		if (getLogLevel() >= 1)
			server.fireLog(getClientId(), 1, info, "Info");
	}

	@Override
	public void onError(int code, String msg) {                    
		// Errors are reported as disconnected events with their code; the connection itself is not
		// closed here.
		server.fireDisconnected(getClientId(), code, msg);
	}                    

	@Override
	void updateSslAuthMode() {
		// Mode 1, or mode 0 on a port other than 21, gives sslAuthMode 1; anything else gives 3.
		// For example, mode 0 on port 990 gives 1 and on port 21 gives 3.
		if (getSslMode() == 1 || (getSslMode() == 0 && server.getLocalPort() != 21))
			sslAuthMode = 1;
		else {
			sslAuthMode = 3;
		}
	}	
}
