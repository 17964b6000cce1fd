package teltetix;

import QuabeTix.RemoteFileInfo;

/**
 * View over a RemoteFileInfo. Message fields are read from its file-oriented getters.
 */
public class MessageInfo implements Cloneable {
    private RemoteFileInfo info = null;

    public MessageInfo() {
      
        info = new RemoteFileInfo();
    }

    MessageInfo(RemoteFileInfo a) {
      
        info = a;
    }

    RemoteFileInfo getInfo() {
        return info;
    }

    public String getDate() {
      // The date is stored in the record's owner field.
      return info.getOwner();
    }

    public String getFlags() {
      return info.getPermissions();
    }

    public String getFrom() {
      return info.getGroup();
    }

    public String getMessageId() {
      return info.getName();
    }

    public long getSize() {
      return info.getSize();
    }

    public String getSubject() {
      return info.getDirectory();
    }


  @Override
  public Object clone() throws CloneNotSupportedException {
    // Deep copy: the wrapped record is cloned, so the copy shares no state with the original.
    return new MessageInfo((RemoteFileInfo) info.clone());
  }

}
