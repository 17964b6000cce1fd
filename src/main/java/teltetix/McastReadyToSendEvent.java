/*
 * Raises the ReadyToSend event and carries nothing but its source.
 */
package teltetix;

import java.util.EventObject;

public class McastReadyToSendEvent extends EventObject {

 McastReadyToSendEvent(Object source) {
  super(source);
 }

}
