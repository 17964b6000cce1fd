/*
 * Error event from Mx; Mx sets code and description after construction.
 */
package teltetix;

import java.util.EventObject;

public class MxErrorEvent extends EventObject {

  public int errorCode;
  public String description;

  MxErrorEvent(Object source) {
    super(source);
    errorCode = 0;
   description = null;
  }


}
