/*
 * Event with no fields; only its source is set, by fireReadyToSend.
 */
package teltetix;

import java.util.EventObject;

public class SmppReadyToSendEvent extends EventObject {

  SmppReadyToSendEvent(Object source) {
    super(source);
  }

}
