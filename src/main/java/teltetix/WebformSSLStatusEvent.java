/*
 * Event object that carries one SSL status message from its source.
 */
package teltetix;

import java.util.EventObject;

public class WebformSSLStatusEvent extends EventObject {
  // The status message.
  public String message = null;

  WebformSSLStatusEvent(Object source) {
	  super(source);
  }
}
