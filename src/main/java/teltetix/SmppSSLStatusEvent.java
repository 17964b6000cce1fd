/*
 * Event object that carries one public status message field and can only be created inside its own
 * package.
 */
package teltetix;

import java.util.EventObject;

public class SmppSSLStatusEvent extends EventObject {


  SmppSSLStatusEvent(Object source) {
    super(source);
  }


  /**
	* The status message.
	*/
  public String message = null;
  
}
