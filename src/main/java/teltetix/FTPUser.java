package teltetix;

import QuabeTix.FileEntry;

/**
 * Public view over a FileEntry holding one FTP user's settings.
 */
public class FTPUser implements Cloneable {
	
	private FileEntry core = null;
	FileEntry getCore(){return core;}
	
	public FTPUser() {
		core = new FileEntry();
	}
	
	FTPUser(FileEntry core) {
		this.core = core;
	}
	
	/**
	 * Argument order is name, password, root dir, home dir, ACL.
	 */
	public FTPUser(String name, String pass, String rootDir, String homeDir, int acl) {
		core = new FileEntry(name, pass, rootDir, homeDir, acl);
	}

	/**
	 * The access control list of the user.
	 * 
	 * The access control flag.
	 */
	public int getACL() {
		return core.getAcl();
	}

	public boolean getConnected() {
		return core.isConnected();
	}

	/**
	 * The home directory of the user.
	 */
	public String getHomeDir() {
		return core.getHomeDir();
	}

	/**
	 * The name of the user.
	 * 
	 * The name of the user having access on the FTP server.
	 */
	public String getName() {
		return core.getName();
	}

	/**
	 * The password of the user.
	 * 
	 * The password of the user having access on the FTP server.
	 */
	public String getPassword() {
		return core.getPassword();
	}

	/**
	 * The root directory for the user.
	 */
	public String getRootDir() {
		return core.getRootDir();
	}
	
	/**
	 * Deep copy: the clone wraps a cloned FileEntry.
	 */
	public Object clone() throws CloneNotSupportedException {
		return new FTPUser(core.clone());
	}
}
