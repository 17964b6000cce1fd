/*
 * Header event from Mime: part index, field name and raw value bytes, set after construction.
 */
package teltetix;

import java.util.EventObject;

public class MimeHeaderEvent extends EventObject {

  public int partIndex;
  public String field;
  public byte[] value;

  MimeHeaderEvent(Object source) {
    super(source);
    partIndex = 0;
    field = null;
    value = null;
  }


}
