/*
 * Each getter forwards to the wrapped RemoteFileInfo. The package-private constructor and getInfo
 * let MessageInfoList convert between the wrapper and the engine object without copying it.
 */
package teltetix;

import QuabeTix.RemoteFileInfo;

/**
 * View over a RemoteFileInfo.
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
      return info.getDate();
    }

    public String getFlags() {
      return info.getFlags();
    }

    public String getFrom() {
      return info.getFrom();
    }

    public String getMessageId() {
      return info.getMessageId();
    }

    public long getSize() {
      return info.getSize();
    }

    public String getSubject() {
      return info.getSubject();
    }


  @Override
  public Object clone() throws CloneNotSupportedException {
    // Wraps a clone of the RemoteFileInfo rather than the same instance, so changes to the copy do
    // not reach the original.
    return new MessageInfo((RemoteFileInfo) info.clone());
  }

}
