package teltetix;

import QuabeTix.FtpSession;
import QuabeTix.ProtocolException;

/**
 * Public view over one FtpSession. It holds the session directly, so reads reflect the current
 * server state.
 */
public class FTPConnection implements Cloneable {
	
	private FtpSession core = null;
	FtpSession getCore(){return core;}
	
	/**
	 * Wraps the given session without copying it.
	 */
	FTPConnection(FtpSession core) {
		this.core = core;
	}
	
	/**
	 * The IP address of the client connection.
	 * 
	 * This property represents the IP address of the client connecting to the
	 * server.
	 */
	public String getClientAddress() {
		return core.getRemoteHostIp();
	}
	
	/**
	 * The client port.
	 * 
	 * This property represents the port of the client connection on the client
	 * machine.
	 */
	public int getClientPort() {
		return core.getRemotePort();
	}
	
	/**
	 * The complete name of the current directory of the connection.
	 * 
	 * This property represents the name of the current directory (in which
	 * commands will be executed) on this connection.
	 */
	public String getCurrentDirectory() {
		return core.getCurrentDirectory();
	}
	
	/**
	 * The complete name of the file currently being transferred.
	 * 
	 * This property represents the name of the current file being transferred
	 * to or from the server.
	 */
	public String getCurrentFilename() {
		return core.getCurrentFile();
	}
	
	/**
	 * The contents of the file being sent to or from the server.
	 * 
	 * This property is used to transfer the contents of files to and from the
	 * client.
	 */
	public byte[] getFileData() {
		return core.getFileData();
	}
	
	/**
	 * The contents of the file being sent to or from the server.
	 * 
	 * This property is used to transfer the contents of files to and from the
	 * client.
	 */
	public void setFileData(byte[] newFileData) throws TelteTixException {
		// The array is cloned, so later changes by the caller do not reach the core. Null is
		// passed through as null.
		try {
			core.setFileData(newFileData!=null?newFileData.clone():null);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}
	
	/**
	 * Unlike the single-argument form, this one passes the caller's array to the core without
	 * cloning it.
	 */
	public void setFileData(byte[] data, int pos, int len)
			throws TelteTixException {
		try {
			core.setFileData(data, pos, len);
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}
	
	public void setFileData(String data) throws TelteTixException {
		try {
			// Converts the text with the platform default charset, so the bytes depend on the
			// device setting.
			core.setFileData(data.getBytes());
		} catch (ProtocolException ex) {
			throw new TelteTixException(ex);
		}
	}
	
	/**
	 * The unique name of the connection.
	 * 
	 * This property represents a unique name for this connection.
	 */
	public String getId() {
		return core.getClientId();
	}
	
	/**
	 * True if the connection is idle.
	 * 
	 * If this property is false, the server is currently executing an
	 * operation.
	 */
	public boolean getIdle() {
		return core.isIdle();
	}
	
	/**
	 * The last command sent to server.
	 */
	public String getLastCommand() {
		return core.getLastCommand();
	}
	
	/**
	 * The root directory for logged users.
	 */
	public String getRootDir() {
		return core.getRootDirectory();
	}
	
	/**
	 * A timeout for the component.
	 * 
	 * This property indicates the timeout value in seconds.
	 */
	public int getTimeout() {
		return core.getTimeout();
	}
	
	/**
	 * Determines whether a transfer occurs as ascii or binary.
	 */
	public int getTransferMode() {
		return core.getTransferType();
	}
	
	/**
	 * The name of the user for the current connection.
	 * 
	 * This property returns the user name associated with the current
	 * connection.
	 */
	public String getUserName() {
		return core.getUser();
	}
	
	/**
	 * Deep copy: the clone wraps a cloned FtpSession.
	 */
	public Object clone() throws CloneNotSupportedException {
		return new FTPConnection((FtpSession) core.clone());
	}
}
