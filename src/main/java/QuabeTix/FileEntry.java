package QuabeTix;

/**
 * A file system entry.
 * FileEntry provides information about a file without retrieving the actual file itself.
 */
public class FileEntry {
    private String name;
    private String path;
    private String owner;
    private String group;
    private String linkTarget;
    private int flags;
    private FtpServer handler;

    /**
     * Creates a new FileEntry.
     */
    public FileEntry() {
        this.name = "";
        this.path = "";
        this.owner = "";
        this.group = "";
        this.linkTarget = "";
        this.flags = 0xFFFF;
        this.handler = null;
    }

    /**
     * Creates a new FileEntry with the specified file system details.
     * The FileEntry cannot be created in a state that links it with a server connection.
     *
     * @param pName  the name of the file
     * @param pPath  the full path of the file
     * @param pOwner the owner of the file
     * @param pGroup the group of the file
     * @param iFlags the file's permission flags
     */
    public FileEntry(String pName, String pPath, String pOwner, String pGroup, int iFlags) {
        this.name = pName;
        this.path = pPath;
        this.owner = pOwner;
        this.group = pGroup;
        this.flags = iFlags;
        this.linkTarget = "";
    }

    /**
     * The name of the file.
     *
     * @return the file name.
     */
    public String getName() {
        return name;
    }

    /**
     * The full path of the file.
     *
     * @return the full path.
     */
    public String getPath() {
        return path;
    }

    /**
     * The owner of the file.
     *
     * @return the file owner.
     */
    public String getOwner() {
        return owner;
    }

    /**
     * The group of the file.
     *
     * @return the file group, or "/" if none is set.
     */
    public String getGroup() {
        return StringUtil.isNullOrEmpty(group) ? "/" : group;
    }

    /**
     * The target path of the symbolic link the file represents.
     *
     * @return the link target.
     */
    public String getLinkTarget() {
        return linkTarget;
    }

    /**
     * The file's value of the file's permission flags.
     *
     * @return the flag value.
     */
    public int getFlags() {
        return flags;
    }

    /**
     * The name of the file.
     *
     * @return the file name.
     */
    public String getFileName() {
        return name;
    }

    /**
     * Indicates whether or not this FileEntry is linked to an active client connection.
     * @return true if the FileEntry is linked to an active client connection.
     */
    public boolean isHandled() {
        return handler != null && handler.findConnectionByUser(this) != null;
    }

    /**
     * Updates the owner of the file.
     *
     * @param pOwner the new owner
     */
    public void setOwner(String pOwner) {
        owner = pOwner;
    }

    /**
     * Updates the group of the file.
     *
     * @param pGroup the new group
     */
    public void setGroup(String pGroup) {
        group = pGroup;
    }

    /**
     * Updates the symbolic link target of the file entry.
     *
     * @param pLinkTarget the new symbolic link target
     */
    public void setLinkTarget(String pLinkTarget) {
        linkTarget = pLinkTarget;
    }

    /**
     * Creates a copy of the file entry; the handler is shared with the copy.
     *
     * @return the copy of the file entry.
     */
    @Override
    public FileEntry clone() {
        FileEntry obj = new FileEntry(name, path, owner, group, flags);
        obj.setLinkTarget(linkTarget);
        obj.setHandler(handler);

        return obj;
    }

    /**
     * Indicates whether the owner of the file is allowed to execute the file.
     *
     * @return true if the file is executable by the owner.
     */
    public boolean isExecutableByOwner() {
        return (flags & 0x1) == 0x1;
    }

    /**
     * Indicates whether the file is executable by a group.
     *
     * @return true if the file is executable by a group.
     */
    public boolean isExecutableByGroup() {
        return (flags & 0x2) == 0x2;
    }

    /**
     * Indicates whether the file is readable.
     *
     * @return true if the file is readable.
     */
    public boolean isReadable() {
        return (flags & 0x100) == 0x100;
    }

    /**
     * Indicates whether the file is writable.
     *
     * @return true if the file is writable.
     */
    public boolean isWritable() {
        return (flags & 0x200) == 0x200;
    }

    /**
     * Indicates whether the file is deletable.
     *
     * @return true if the file is deletable.
     */
    public boolean isDeletable() {
        return (flags & 0x400) == 0x400;
    }

    /**
     * The file permissions of the file.
     *
     * @return a permission string
     */
    public String getFilePermissions() {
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
        if (isExecutableByOwner() || isExecutableByGroup()) {
            return "drwxr-xr-x";
        } else {
            return "dr-xr-xr-x";
        }
    }

    public void setHandler(FtpServer pHandler) {
        handler = pHandler;
    }

}
