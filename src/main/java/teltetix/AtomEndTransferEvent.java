/*
 * Event for a finished transfer, holding a direction code that defaults to 0.
 */
package teltetix;

import java.util.EventObject;

public class AtomEndTransferEvent extends EventObject{

  public int direction = 0;

  AtomEndTransferEvent(Object source)
  {
    super(source);
  }

}
