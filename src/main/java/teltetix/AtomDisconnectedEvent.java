/*
 * Disconnection event with a status code and description, defaulting to 0 and null.
 */
package teltetix;

import java.util.EventObject;

public class AtomDisconnectedEvent extends EventObject{

  public int statusCode = 0;
  public String description = null;

  AtomDisconnectedEvent(Object source)
  {
    super(source);
  }

}
