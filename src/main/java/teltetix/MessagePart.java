/*
 * Each getter forwards to the wrapped MessagePart2. The package-private constructor and getPart
 * let MessagePartList convert between the wrapper and the engine object. clone wraps a clone of
 * the part, so the copy does not share the original instance.
 */
package teltetix;

import QuabeTix.MessagePart2;

public class MessagePart implements Cloneable {
    private MessagePart2 part = null;

    public MessagePart() {
      
        part = new MessagePart2();
    }

    MessagePart(MessagePart2 a) {
      
        part = a;
    }

    /**
     * Used by MessagePartList.unwrap; returns the same MessagePart2, not a copy.
     */
    MessagePart2 getPart() {
        return part;
    }

    public String getContentDisposition() {
      return part.getContentDisposition();
    }

    public String getContentEncoding() {
      return part.getContentEncoding();
    }

    public String getContentId() {
      return part.getContentId();
    }

    public String getContentType() {
      return part.getContentType();
    }

    public String getFilename() {
      return part.getFilename();
    }

    public String getId() {
      return part.getId();
    }

    public String getMultipartMode() {
      return part.getMultipartMode();
    }

    public String getParameters() {
      return part.getParameters();
    }

    public long getSize() {
      return part.getSize();
    }


  @Override
  public Object clone() throws CloneNotSupportedException {
    // The clone wraps a new MessagePart2 from part.clone, so changes to it leave this part
    // untouched.
    return new MessagePart((MessagePart2) part.clone());
  }

}
