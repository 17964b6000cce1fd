package QuabeTix;

/**
 * Information about a remote file.
 */
public class RemoteFileInfo extends BaseRecord2 {

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the directory
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * @return the owner
     */
    public String getOwner() {
        return owner;
    }

    /**
     * @return the group
     */
    public String getGroup() {
        return group;
    }

    /**
     * @return the permissions
     */
    public String getPermissions() {
        return permissions;
    }

    /**
     * @return the size
     */
    public long getSize() {
        return size;
    }

    /**
     * @return the created
     */
    public String getCreated() {
        return created;
    }

    /**
     * @return the modified
     */
    public String getModified() {
        return modified;
    }

    /**
     * @return the accessed
     */
    public String getAccessed() {
        return accessed;
    }

    private String name;
    private String directory;
    private String owner;
    private String group;
    private String permissions;
    private long size;
    private String created;
    private String modified;
    private String accessed;

    public RemoteFileInfo(String pName, String pDirectory, String pOwner, String pGroup, String pPermissions,
                          long pSize, String pCreated, String pModified, String pAccessed) {
        name = pName;
        directory = pDirectory;
        owner = pOwner;
        group = pGroup;
        permissions = pPermissions;
        size = pSize;
        created = pCreated;
        modified = pModified;
        accessed = pAccessed;

    }

    public RemoteFileInfo() {
        name = "";
        directory = "";
        owner = "";
        group = "";
        permissions = "";
        size = 0;
        created = "";
        modified = "";
        accessed = "";
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
