/*
 * Carries the error code and description handed to the Error handler.
 */
package teltetix;

import java.util.EventObject;

public class McastErrorEvent extends EventObject {

 public int errorCode = 0;

 public String description = null;

 McastErrorEvent(Object source) {
  super(source);
 }

}
