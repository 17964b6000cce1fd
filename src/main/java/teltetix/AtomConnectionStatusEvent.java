/*
 * Connection status event holding an event name, status code and description, defaulting to null,
 * 0 and null.
 */
package teltetix;

import java.util.EventObject;

public class AtomConnectionStatusEvent extends EventObject{

  public String connectionEvent = null;
  public int statusCode = 0;
  public String description = null;

  AtomConnectionStatusEvent(Object source)
  {
    super(source);
  }

}
