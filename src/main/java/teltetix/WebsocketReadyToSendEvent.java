/*
 * Carries only its source object; no payload fields are defined.
 */
package teltetix;

import java.util.EventObject;

public class WebsocketReadyToSendEvent extends EventObject {
  
  WebsocketReadyToSendEvent(Object source) {
    super(source);
  }
}
