/*
 * One trace entry filled by firePITrail: direction, the raw PDU bytes, length, command id,
 * description, status and sequence number.
 */
package teltetix;

import java.util.EventObject;

public class SmppPITrailEvent extends EventObject {

  public int direction = 0;
  
  public byte[] PDU = null;
  
  public int commandLength = 0;
  
  public int commandId = 0;
  
  public String commandDescription = null;
  
  public String commandStatus = null;
  
  public int sequenceNumber = 0;

  SmppPITrailEvent(Object source) {
    super(source);
  }

}
