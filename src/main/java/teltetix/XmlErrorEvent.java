/*
 * Error code and text, from fireError or after a failing event handler.
 */
package teltetix;

import java.util.EventObject;

public class XmlErrorEvent
    extends EventObject {

  public int errorCode = 0;
  public String description = null;

  XmlErrorEvent(Object clazz) {
    super(clazz);
  } 

}
