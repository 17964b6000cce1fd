package QuabeTix;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParser;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.ftp.parser.CompositeFileEntryParser;
import org.apache.commons.net.ftp.parser.FTPFileEntryParserFactory;
import org.apache.commons.net.ftp.parser.NTFTPEntryParser;
import org.apache.commons.net.ftp.parser.UnixFTPEntryParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * FTP client engine behind the Ftp wrapper. The protocol (control and data connections, PASV/EPSV
 * and PORT, AUTH TLS) is Apache Commons Net's FTPClient; this class keeps the wrapper's properties
 * and reports the exchange to its DirListingListener. SSL start modes: 0 automatic (implicit on
 * port 990, else explicit when SSL is enabled), 1 implicit, 2 explicit, 3 none. Transfer modes: 0
 * server default, 1 ASCII, 2 binary. Event directions: 0 client to server, 1 server to client.
 */
public class FtpEngine extends ProtocolSettings {

	private DirListingListener listener = null;
	private FTPClient client = null;
	private boolean hasLooper = false;

	private String account = "";
	private String localFile = "";
	private String localHost = "";
	private boolean overwrite = false;
	private boolean passive = true;
	private String password = "";
	private String remoteFile = "";
	private String remoteHost = "";
	private String remotePath = "";
	private int remotePort = 21;
	private int sslStartMode = 3;
	private boolean sslEnabled = false;
	private String startByte = "";
	private int transferMode = 0;
	private String user = "";
	private FirewallSettings firewall = null;
	private CertHandle sslAcceptServerCert = null;
	private CertHandle sslCert = null;
	private CertHandle sslServerCert = null;
	private InputStream uploadStream = null;
	private OutputStream downloadStream = null;

	private String lastReply = "";
	private Vector dirList = new Vector();
	private boolean busy = false;
	private volatile boolean abortRequested = false;

	public FtpEngine(Object eventListener, Object owner) {
		super(owner);
		if (eventListener instanceof DirListingListener)
			listener = (DirListingListener) eventListener;
	}

	/**
	 * Calls block until the server has answered, so no Looper is used.
	 */
	public boolean supportsLooper() {
		return false;
	}

	public void setHasLooper(boolean value) {
		hasLooper = value;
	}

	// ---- properties

	public String getAccount() { return account; }
	public void setAccount(String value) { account = StringUtil.normalize(value); }
	public String getLocalFile() { return localFile; }
	public void setLocalFile(String value) { localFile = StringUtil.normalize(value); }
	public String getLocalHost() { return localHost; }
	public void setLocalHost(String value) { localHost = StringUtil.normalize(value); }
	public boolean isOverwrite() { return overwrite; }
	public void setOverwrite(boolean value) { overwrite = value; }
	public String getPassword() { return password; }
	public void setPassword(String value) { password = StringUtil.normalize(value); }
	public String getRemoteFile() { return remoteFile; }
	public void setRemoteFile(String value) { remoteFile = StringUtil.normalize(value); }
	public String getRemoteHost() { return remoteHost; }
	public int getRemotePort() { return remotePort; }
	public String getStartByte() { return startByte; }
	public void setStartByte(String value) { startByte = StringUtil.normalize(value); }
	public String getUser() { return user; }
	public void setUser(String value) { user = StringUtil.normalize(value); }
	public int getSSLStartMode() { return sslStartMode; }
	public boolean isSSLEnabled() { return sslEnabled; }
	public FirewallSettings getFirewall() { return firewall; }
	public CertHandle getSSLAcceptServerCert() { return sslAcceptServerCert; }
	public void setSSLAcceptServerCert(CertHandle value) { sslAcceptServerCert = value; }
	public CertHandle getSSLCert() { return sslCert; }
	public void setSSLCert(CertHandle value) { sslCert = value; }
	public CertHandle getSSLServerCert() { return sslServerCert; }
	public int getTransferMode() { return transferMode; }
	public boolean isPassive() { return passive; }
	public String getLastReply() { return lastReply; }
	public boolean isIdle() { return !busy; }
	public List getDirList() { return dirList; }

	public void setRemoteHost(String value) {
		checkNotConnected();
		remoteHost = StringUtil.normalize(value);
	}

	public void setRemotePort(int value) {
		checkNotConnected();
		remotePort = value;
	}

	public void setSSLStartMode(int value) {
		checkNotConnected();
		sslStartMode = value;
	}

	/**
	 * Enabling SSL with start mode none turns it to automatic; disabling sets none.
	 */
	public void setSSLEnabled(boolean value) {
		checkNotConnected();
		sslEnabled = value;
		if (value && sslStartMode == 3)
			sslStartMode = 0;
		else if (!value)
			sslStartMode = 3;
	}

	public void setFirewall(FirewallSettings value) {
		checkNotConnected();
		firewall = value;
	}

	public void setPassive(boolean value) {
		passive = value;
		if (client != null) {
			if (value)
				client.enterLocalPassiveMode();
			else
				client.enterLocalActiveMode();
		}
	}

	/**
	 * Sends TYPE at once when logged on; otherwise it is sent at logon.
	 */
	public void setTransferMode(int value) {
		transferMode = value;
		if (isConnected())
			applyTransferMode();
	}

	/**
	 * Changes the server's working directory at once when logged on.
	 */
	public void setRemotePath(String value) {
		value = StringUtil.normalize(value);
		if (isConnected() && value.length() > 0) {
			busy = true;
			try {
				if (!client.changeWorkingDirectory(value))
					throw replyError();
			} catch (IOException e) {
				throw ioError(e);
			} finally {
				busy = false;
			}
		}
		remotePath = value;
	}

	/**
	 * While logged on this is the server's working directory (PWD).
	 */
	public String getRemotePath() {
		if (isConnected() && !busy) {
			try {
				String pwd = client.printWorkingDirectory();
				if (pwd != null)
					return pwd;
			} catch (IOException e) {
			}
		}
		return remotePath;
	}

	public void setDownloadStream(OutputStream stream) { downloadStream = stream; }
	public void setUploadStream(InputStream stream) { uploadStream = stream; }

	public boolean isConnected() {
		return client != null && client.isConnected();
	}

	public void setConnected(boolean value) {
		if (value && !isConnected())
			logon();
		else if (!value && isConnected())
			logoff();
	}

	/**
	 * True if the server lists RemoteFile.
	 */
	public boolean isFileExists() {
		if (!isConnected())
			return false;
		try {
			String[] names = client.listNames(remoteFile);
			return names != null && names.length > 0;
		} catch (IOException e) {
			throw ioError(e);
		}
	}

	/**
	 * The size of RemoteFile from SIZE, or -1 if the server has none.
	 */
	public long getFileSize() {
		if (!isConnected())
			return 0;
		try {
			String size = client.getSize(remoteFile);
			return size == null ? -1 : Long.parseLong(size.trim());
		} catch (IOException e) {
			throw ioError(e);
		}
	}

	/**
	 * The modification time of RemoteFile from MDTM, as the server gives it.
	 */
	public String getFileTime() {
		if (!isConnected())
			return "";
		try {
			String time = client.getModificationTime(remoteFile);
			return time == null ? "" : time;
		} catch (IOException e) {
			throw ioError(e);
		}
	}

	// ---- operations

	public void logon() {
		if (remoteHost.length() == 0)
			throw new ProtocolException(118, "No RemoteHost specified.");
		if (isConnected())
			logoff();

		int mode = sslStartMode;
		if (mode == 0)
			mode = sslEnabled ? (remotePort == 990 ? 1 : 2) : 3;

		FTPClient c;
		if (mode == 1 || mode == 2) {
			FTPSClient s = new FTPSClient(mode == 1);
			s.setTrustManager(new ServerCertCheck());
			s.setEndpointCheckingEnabled(true);
			if (sslCert != null) {
				// DataFilter's key manager offers SSLCert's chain and key, as for the other engines.
				DataFilter own = new DataFilter(true, 0);
				own.setCertificate(sslCert);
				s.setKeyManager(own.new OwnKey());
			}
			c = s;
		}
		else if (firewall != null && firewall.getType() == 1 && firewall.getHost().length() > 0)
			c = new FTPHTTPClient(firewall.getHost(), firewall.getPort(), firewall.getUser(), firewall.getPassword());
		else
			c = new FTPClient();

		if (firewall != null && (firewall.getType() == 2 || firewall.getType() == 3) && firewall.getHost().length() > 0)
			c.setProxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(firewall.getHost(), firewall.getPort())));

		c.addProtocolCommandListener(new Trail());
		c.setParserFactory(new FTPFileEntryParserFactory() {
			@Override
			public FTPFileEntryParser createFileEntryParser(String key) {
				return listingParser();
			}

			@Override
			public FTPFileEntryParser createFileEntryParser(FTPClientConfig config) {
				return listingParser();
			}
		});
		if (getTimeout() > 0) {
			c.setConnectTimeout(getTimeout() * 1000);
			c.setDefaultTimeout(getTimeout() * 1000);
		}

		busy = true;
		try {
			client = c;
			if (localHost.length() > 0)
				c.connect(remoteHost, remotePort, InetAddress.getByName(localHost), 0);
			else
				c.connect(remoteHost, remotePort);
			if (getTimeout() > 0)
				c.setSoTimeout(getTimeout() * 1000);
			fireConnectionStatus("Connected", c.getReplyCode(), lastReply);
			if (!FTPReply.isPositiveCompletion(c.getReplyCode()))
				throw replyError();

			boolean ok = account.length() > 0 ? c.login(user, password, account) : c.login(user, password);
			if (!ok)
				throw replyError();

			if (mode == 1 || mode == 2) {
				FTPSClient s = (FTPSClient) c;
				s.execPBSZ(0);
				s.execPROT("P");
			}

			setPassive(passive);
			applyTransferMode();
			if (remotePath.length() > 0 && !c.changeWorkingDirectory(remotePath))
				throw replyError();
		} catch (IOException e) {
			closeClient();
			throw ioError(e);
		} catch (ProtocolException e) {
			closeClient();
			throw e;
		} finally {
			busy = false;
		}
	}

	public void logoff() {
		if (client == null)
			return;
		busy = true;
		try {
			if (client.isConnected())
				client.logout();
		} catch (IOException e) {
		} finally {
			closeClient();
			busy = false;
		}
	}

	public void listDirectory() {
		list(false);
	}

	public void listDirectoryLong() {
		list(true);
	}

	public void download() {
		checkConnected();
		OutputStream out = downloadStream;
		boolean own = false;
		try {
			long offset = restartOffset();
			if (out == null) {
				if (localFile.length() == 0)
					throw new ProtocolException(118, "No LocalFile or download stream specified.");
				File f = new File(localFile);
				if (f.exists() && !overwrite && offset == 0)
					throw new ProtocolException(118, "Local file \"" + localFile + "\" exists and Overwrite is false.");
				out = new FileOutputStream(f, offset > 0);
				own = true;
			}
			client.setRestartOffset(offset);
			busy = true;
			InputStream in = client.retrieveFileStream(remoteFile);
			if (in == null)
				throw replyError();
			copy(in, out, 1, -1);
		} catch (IOException e) {
			throw ioError(e);
		} finally {
			busy = false;
			if (own)
				closeQuietly(out);
		}
	}

	public void upload() {
		store(0);
	}

	public void append() {
		store(1);
	}

	public void storeUnique() {
		store(2);
	}

	/**
	 * During a transfer (from an event handler or another thread) the transfer is stopped and the
	 * server is sent ABOR; otherwise ABOR is sent at once.
	 */
	public void abort() {
		if (busy) {
			abortRequested = true;
			return;
		}
		checkConnected();
		try {
			client.abort();
		} catch (IOException e) {
			throw ioError(e);
		}
	}

	public void deleteFile(String name) {
		command(() -> client.deleteFile(name));
	}

	public void makeDirectory(String name) {
		command(() -> client.makeDirectory(name));
	}

	public void removeDirectory(String name) {
		command(() -> client.removeDirectory(name));
	}

	/**
	 * Renames RemoteFile to newName.
	 */
	public void renameFile(String newName) {
		command(() -> client.rename(remoteFile, newName));
	}

	/**
	 * Sends a raw command; a reply of 400 or more is an error.
	 */
	public void setCommand(String command) {
		checkConnected();
		busy = true;
		try {
			int code = client.sendCommand(command);
			if (code >= 400)
				throw replyError();
		} catch (IOException e) {
			throw ioError(e);
		} finally {
			busy = false;
		}
	}

	public void reset() {
		logoff();
		account = ""; localFile = ""; localHost = ""; overwrite = false; passive = true;
		password = ""; remoteFile = ""; remoteHost = ""; remotePath = ""; remotePort = 21;
		sslStartMode = 3; sslEnabled = false; startByte = ""; transferMode = 0; user = "";
		firewall = null; sslAcceptServerCert = null; sslCert = null; sslServerCert = null;
		uploadStream = null; downloadStream = null; lastReply = ""; dirList = new Vector();
		setTimeout(60);
	}

	public void dispose() {
		logoff();
	}

	// ---- listing rules

	private static FTPFileEntryParser listingParser() {
		return new CompositeFileEntryParser(new FTPFileEntryParser[] { new UnixFTPEntryParser(), new NTFTPEntryParser() });
	}

	/**
	 * Parses one line of a long (LIST) listing, unix or DOS style, or returns null for a line that
	 * is not an entry (such as "total 8").
	 */
	static DirEntryData parseListLine(String line) {
		FTPFile f = listingParser().parseFTPEntry(line);
		if (f == null || f.getName() == null)
			return null;
		String time = "";
		if (f.getTimestamp() != null) {
			SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			fmt.setTimeZone(f.getTimestamp().getTimeZone());
			time = fmt.format(f.getTimestamp().getTime());
		}
		return new DirEntryData(line, f.getName(), f.getSize(), time, f.isDirectory());
	}

	// ---- internals

	private interface Command {
		boolean run() throws IOException;
	}

	private void command(Command cmd) {
		checkConnected();
		busy = true;
		try {
			if (!cmd.run())
				throw replyError();
		} catch (IOException e) {
			throw ioError(e);
		} finally {
			busy = false;
		}
	}

	private void list(boolean longFormat) {
		checkConnected();
		Vector entries = new Vector();
		busy = true;
		try {
			String arg = remoteFile.length() > 0 ? remoteFile : null;
			if (longFormat) {
				FTPFile[] files = client.listFiles(arg);
				if (files == null || !FTPReply.isPositiveCompletion(client.getReplyCode()))
					throw replyError();
				for (FTPFile f : files) {
					DirEntryData d = parseListLine(f.getRawListing());
					if (d == null)
						continue;
					entries.add(d);
					if (listener != null)
						listener.fireDirList(d.getEntry(), d.getFileName(), d.isDir(), d.getFileSize(), d.getFileTime());
				}
			}
			else {
				String[] names = client.listNames(arg);
				if (names == null)
					throw replyError();
				for (String n : names) {
					entries.add(new DirEntryData(n, n, -1, "", false));
					if (listener != null)
						listener.fireDirList(n, n, false, -1, "");
				}
			}
		} catch (IOException e) {
			throw ioError(e);
		} finally {
			busy = false;
			dirList = entries;
		}
	}

	/**
	 * kind 0 is STOR, 1 APPE, 2 STOU.
	 */
	private void store(int kind) {
		checkConnected();
		InputStream in = uploadStream;
		boolean own = false;
		long total = -1;
		try {
			long offset = restartOffset();
			if (in == null) {
				if (localFile.length() == 0)
					throw new ProtocolException(118, "No LocalFile or upload stream specified.");
				File f = new File(localFile);
				in = new FileInputStream(f);
				own = true;
				total = f.length();
				if (offset > 0 && kind == 0)
					in.skip(offset);
			}
			busy = true;
			OutputStream out;
			if (kind == 1)
				out = client.appendFileStream(remoteFile);
			else if (kind == 2)
				out = remoteFile.length() > 0 ? client.storeUniqueFileStream(remoteFile) : client.storeUniqueFileStream();
			else {
				client.setRestartOffset(offset);
				out = client.storeFileStream(remoteFile);
			}
			if (out == null)
				throw replyError();
			copy(in, out, 0, total);
		} catch (IOException e) {
			throw ioError(e);
		} finally {
			busy = false;
			if (own)
				closeQuietly(in);
		}
	}

	/**
	 * Copies one data transfer, firing StartTransfer, Transfer and EndTransfer, then reads the
	 * final reply. Abort stops the copy and sends ABOR; Interrupt stops it with error 301.
	 */
	private void copy(InputStream in, OutputStream out, int direction, long total) throws IOException {
		abortRequested = false;
		boolean aborted = false;
		long done = 0;
		fireStartTransfer(direction);
		try {
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				done += n;
				int percent = total > 0 ? (int) (done * 100 / total) : 0;
				if (listener != null)
					listener.fireTransfer(direction, done, percent, Arrays.copyOf(buf, n));
				throwPendingError();
				if (abortRequested) {
					aborted = true;
					break;
				}
			}
		} catch (ProtocolException e) {
			closeQuietly(direction == 1 ? in : out);
			try {
				client.completePendingCommand();
			} catch (IOException e2) {
			}
			throw e;
		}
		closeQuietly(direction == 1 ? in : out);
		if (aborted) {
			abortRequested = false;
			try {
				client.completePendingCommand();
			} catch (IOException e) {
			}
			client.abort();
			fireEndTransfer(direction);
			return;
		}
		boolean ok = client.completePendingCommand();
		fireEndTransfer(direction);
		if (!ok)
			throw replyError();
	}

	private void applyTransferMode() {
		if (transferMode == 0)
			return;
		try {
			if (!client.setFileType(transferMode == 1 ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE))
				throw replyError();
		} catch (IOException e) {
			throw ioError(e);
		}
	}

	private long restartOffset() {
		if (startByte.length() == 0)
			return 0;
		try {
			return Long.parseLong(startByte.trim());
		} catch (NumberFormatException e) {
			throw new ProtocolException(118, "Invalid StartByte \"" + startByte + "\".");
		}
	}

	private void checkConnected() {
		if (!isConnected())
			throw new ProtocolException(118, "Not logged on.");
	}

	private void checkNotConnected() {
		if (isConnected())
			throw new ProtocolException(118, "This property cannot be changed while logged on.");
	}

	private ProtocolException replyError() {
		int code = client == null ? -1 : client.getReplyCode();
		ProtocolException e = new ProtocolException(code, lastReply.length() > 0 ? lastReply : "Unexpected reply.");
		if (listener != null)
			listener.fireError(e.getErrorCode(), e.getMessage());
		return e;
	}

	private ProtocolException ioError(IOException e) {
		ProtocolException pe = new ProtocolException(e, 301, ProtocolException.describe(e));
		if (listener != null)
			listener.fireError(pe.getErrorCode(), pe.getMessage());
		return pe;
	}

	private void closeClient() {
		FTPClient c = client;
		client = null;
		if (c == null)
			return;
		boolean was = c.isConnected();
		try {
			c.disconnect();
		} catch (IOException e) {
		}
		if (was)
			fireConnectionStatus("Disconnected", 0, "");
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}

	private void fireConnectionStatus(String event, int code, String description) {
		if (listener != null)
			listener.fireConnectionStatus(event, code, description);
	}

	private void fireStartTransfer(int direction) {
		if (listener != null)
			listener.fireStartTransfer(direction);
	}

	private void fireEndTransfer(int direction) {
		if (listener != null)
			listener.fireEndTransfer(direction);
	}

	/**
	 * Commands sent (direction 0) and replies received (direction 1) go to PITrail; the last reply
	 * is kept for LastReply and errors.
	 */
	private class Trail implements ProtocolCommandListener {
		@Override
		public void protocolCommandSent(ProtocolCommandEvent event) {
			if (listener != null)
				listener.firePITrail(0, trimEnd(event.getMessage()));
		}

		@Override
		public void protocolReplyReceived(ProtocolCommandEvent event) {
			lastReply = trimEnd(event.getMessage());
			if (listener != null)
				listener.firePITrail(1, lastReply);
		}

		private String trimEnd(String s) {
			int end = s.length();
			while (end > 0 && (s.charAt(end - 1) == '\r' || s.charAt(end - 1) == '\n'))
				end--;
			return s.substring(0, end);
		}
	}

	/**
	 * Checks the server certificate with the platform's trust store, reports it through
	 * SSLServerAuthentication and accepts it if trusted, if it is SSLAcceptServerCert, or if the
	 * handler sets accept.
	 */
	private class ServerCertCheck extends X509ExtendedTrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new CertificateException("Not a server.");
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			checkClientTrusted(chain, authType);
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			checkServerTrusted(chain, authType, (Socket) null);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			checkServerTrusted(chain, authType, (Socket) null);
		}

		// With the socket, the system check also verifies the host name; a mismatch is reported in
		// the status like any other failure, so the user can still accept the certificate.
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			String status = "";
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				for (TrustManager tm : tmf.getTrustManagers())
					if (socket != null && tm instanceof X509ExtendedTrustManager)
						((X509ExtendedTrustManager) tm).checkServerTrusted(chain, authType, socket);
					else if (tm instanceof X509TrustManager)
						((X509TrustManager) tm).checkServerTrusted(chain, authType);
			} catch (Exception e) {
				status = e.getMessage() == null ? e.toString() : e.getMessage();
			}
			byte[] encoded = chain[0].getEncoded();
			CertHandle received = new CertHandle(encoded);
			boolean[] accept = new boolean[] { status.length() == 0 };
			byte[] trusted = sslAcceptServerCert == null ? new byte[0] : sslAcceptServerCert.getEncoded();
			if (trusted.length > 0 && (StringUtil.bytesEqual(trusted, TlsUtils.WILDCARD) || StringUtil.bytesMatch(trusted, received.getEncoded())))
				accept[0] = true;
			if (listener != null) {
				listener.fireSSLServerAuthentication(encoded, chain[0].getSubjectX500Principal().getName(),
						chain[0].getIssuerX500Principal().getName(), status, accept);
				listener.fireSSLStatus("Server certificate " + (accept[0] ? "accepted" : "rejected") + ".");
			}
			if (!accept[0])
				throw new CertificateException("Server certificate rejected: " + status);
			sslServerCert = received;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
