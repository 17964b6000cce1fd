/*
 * Carries one received datagram with its sender address and port; Mcast fills the public fields
 * after construction.
 */
package teltetix;

import java.util.EventObject;

public class McastDataInEvent extends EventObject {

 public byte[] datagram = null;

 public String sourceAddress = null;

 public int sourcePort = 0;

 McastDataInEvent(Object source) {
  super(source);
 }

}
