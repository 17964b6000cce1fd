/*
 * Holds one account's name, password, directories and an ACL bit mask. From the mask it derives
 * the permission checks and the ls-style permission strings. The optional FtpServer handler is the
 * only link to live state: isConnected asks it whether a connection belongs to this entry. Setters
 * exist only for the directories and the handler, so name, password and ACL are fixed at
 * construction.
 */
package QuabeTix;

/**
 * One FTP server user account: name, password, root and home directories, remote root
 * directory and ACL flags.
 */
public class FileEntry {
    private String name;
    private String password;
    private String rootDir;
    private String homeDir;
    private String remoteRootDir;
    private int acl;
    /**
     * Null until setHandler is called; neither constructor assigns it a server.
     */
    private FtpServer handler;

    /**
     * Creates a new FileEntry.
     */
    public FileEntry() {
        this.name = "";
        this.password = "";
        this.rootDir = "";
        this.homeDir = "";
        this.remoteRootDir = "";
        // The default entry allows everything: 0xFFFF sets all sixteen low bits, including every
        // flag tested below.
        this.acl = 0xFFFF;
        this.handler = null;
    }

    /**
     * Creates a new FileEntry with the specified account details.
     * The FileEntry cannot be created in a state that links it with a server connection.
     *
     * @param pName     the name of the user
     * @param pPassword the password of the user
     * @param pRootDir  the root directory of the user
     * @param pHomeDir  the home directory of the user
     * @param iAcl      the user's ACL flags
     */
    public FileEntry(String pName, String pPassword, String pRootDir, String pHomeDir, int iAcl) {
        // Arguments are stored without null checks; getHomeDir turns a null home directory into
        // "/".
        this.name = pName;
        this.password = pPassword;
        this.rootDir = pRootDir;
        this.homeDir = pHomeDir;
        this.acl = iAcl;
        // The remote root always starts empty here; it can only be set afterwards with
        // setRemoteRootDir.
        this.remoteRootDir = "";
    }

    /**
     * The name of the user.
     *
     * @return the user name.
     */
    public String getName() {
        return name;
    }

    /**
     * The password of the user.
     *
     * @return the password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * The root directory of the user.
     *
     * @return the root directory.
     */
    public String getRootDir() {
        return rootDir;
    }

    /**
     * The home directory of the user.
     *
     * @return the home directory, or "/" if none is set.
     */
    public String getHomeDir() {
        // Both null and "" read back as "/".
        return StringUtil.isNullOrEmpty(homeDir) ? "/" : homeDir;
    }

    /**
     * The remote root directory of the user.
     *
     * @return the remote root directory.
     */
    public String getRemoteRootDir() {
        return remoteRootDir;
    }

    /**
     * The user's ACL flags.
     *
     * @return the flag value.
     */
    public int getAcl() {
        return acl;
    }

    /**
     * The name of the user.
     *
     * @return the user name.
     */
    public String getUserName() {
        // Returns the same value as getName.
        return name;
    }

    /**
     * Indicates whether or not this FileEntry is linked to an active client connection.
     * @return true if the FileEntry is linked to an active client connection.
     */
    public boolean isConnected() {
        // Always false without a handler; otherwise the handler's lookup decides.
        return handler != null && handler.findConnectionByUser(this) != null;
    }

    /**
     * Updates the root directory of the user.
     *
     * @param pRootDir the new root directory
     */
    public void setRootDir(String pRootDir) {
        rootDir = pRootDir;
    }

    /**
     * Updates the home directory of the user.
     *
     * @param pHomeDir the new home directory
     */
    public void setHomeDir(String pHomeDir) {
        homeDir = pHomeDir;
    }

    /**
     * Updates the remote root directory of the user.
     *
     * @param pRemoteRootDir the new remote root directory
     */
    public void setRemoteRootDir(String pRemoteRootDir) {
        remoteRootDir = pRemoteRootDir;
    }

    /**
     * Creates a copy of the account; the handler is shared with the copy.
     *
     * @return the copy of the file entry.
     */
    @Override
    public FileEntry clone() {
        // The copy is built with the five-argument constructor, which takes neither the remote
        // root nor the handler, so both are set afterwards. super.clone is not called.
        FileEntry obj = new FileEntry(name, password, rootDir, homeDir, acl);
        obj.setRemoteRootDir(remoteRootDir);
        obj.setHandler(handler);

        return obj;
    }

    /**
     * Indicates whether the ACL allows the user to create directories.
     *
     * @return true if directories may be created.
     */
    public boolean canCreateDirectory() {
        // Each check requires its own bit. For example, acl 0x0301 allows creating directories,
        // renaming and writing, but not removing directories or deleting.
        return (acl & 0x1) == 0x1;
    }

    /**
     * Indicates whether the ACL allows the user to remove directories.
     *
     * @return true if directories may be removed.
     */
    public boolean canRemoveDirectory() {
        return (acl & 0x2) == 0x2;
    }

    /**
     * Indicates whether the ACL allows the user to rename files.
     *
     * @return true if files may be renamed.
     */
    public boolean canRename() {
        return (acl & 0x100) == 0x100;
    }

    /**
     * Indicates whether the file is writable.
     *
     * @return true if the file is writable.
     */
    public boolean isWritable() {
        return (acl & 0x200) == 0x200;
    }

    /**
     * Indicates whether the file is deletable.
     *
     * @return true if the file is deletable.
     */
    public boolean isDeletable() {
        return (acl & 0x400) == 0x400;
    }

    /**
     * The file permissions of the file.
     *
     * @return a permission string
     */
    public String getFilePermissions() {
        // Either the delete bit or the write bit gives the owner-write string: acl 0x400 yields
        // "-rw-r--r--", and acl 0 yields "-r--r--r--".
        if (isDeletable() || isWritable()) {
            return "-rw-r--r--";
        } else {
            return "-r--r--r--";
        }
    }

    /**
     * The directory permissions of the directory.
     *
     * @return a permission string
     */
    public String getDirectoryPermissions() {
        // Either the create-directory bit or the remove-directory bit gives the owner-write
        // directory string; with neither, the string has no w.
        if (canCreateDirectory() || canRemoveDirectory()) {
            return "drwxr-xr-x";
        } else {
            return "dr-xr-xr-x";
        }
    }

    /**
     * The handler is stored as a shared reference; clone passes the same instance to the copy.
     */
    public void setHandler(FtpServer pHandler) {
        handler = pHandler;
    }

}
