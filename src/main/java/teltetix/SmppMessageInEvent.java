/*
 * Data for one incoming message passed to messageIn. Every field is set before the handler runs,
 * and responseErrorCode is the only field copied back to the engine afterwards.
 */
package teltetix;

import java.util.EventObject;

public class SmppMessageInEvent extends EventObject {

  public String sourceAddress = null;
  
  public String scheduleDeliveryTime = null;
  
  public String validityPeriod = null;
  
  public String message = null;
  
  public int messagePart = 0;
  
  public int messagePartCount = 0;
  
  public int messagePartReference = 0;
  
  public String destinationAddress = null;
  
  public int responseErrorCode = 0;

  SmppMessageInEvent(Object source) {
    super(source);
  }

}
