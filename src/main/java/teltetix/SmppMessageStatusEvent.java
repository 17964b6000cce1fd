/*
 * Delivery state, error and final date for one message id, filled by fireMessageStatus before
 * messageStatus is called.
 */
package teltetix;

import java.util.EventObject;

public class SmppMessageStatusEvent extends EventObject {

  public String messageId = null;
  
  public int messageState = 0;
  
  public int messageError = 0;
  
  public String finalDate = null;

  SmppMessageStatusEvent(Object source) {
    super(source);
  }

}
