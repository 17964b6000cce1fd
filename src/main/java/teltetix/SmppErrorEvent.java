/*
 * Holds an error code and description, built by fireError and by the other fire methods when a
 * handler throws.
 */
package teltetix;

import java.util.EventObject;

public class SmppErrorEvent extends EventObject {

  public int errorCode = 0;
  
  public String description = null;

  SmppErrorEvent(Object source) {
    super(source);
  }

}
