/*
 * Error event from Mime; Mime sets the code and description after construction.
 */
package teltetix;

import java.util.EventObject;

public class MimeErrorEvent extends EventObject {

  public int errorCode;
  public String description;

  MimeErrorEvent(Object source) {
    super(source);
    errorCode = 0;
   description = null;
  }


}
