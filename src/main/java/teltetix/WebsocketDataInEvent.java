/*
 * Holds incoming bytes in text, a dataFormat code and the EOM flag.
 */
package teltetix;

import java.util.EventObject;

public class WebsocketDataInEvent extends EventObject {
  public int dataFormat = 0;
  public byte[] text = null;
  public boolean EOM = false;
  
  WebsocketDataInEvent(Object source) {
    super(source);
  }
}
