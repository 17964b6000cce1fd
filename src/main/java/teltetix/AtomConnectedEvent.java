/*
 * Connection event with a status code and description, defaulting to 0 and null.
 */
package teltetix;

import java.util.EventObject;

public class AtomConnectedEvent extends EventObject{

  public int statusCode = 0;
  public String description = null;

  AtomConnectedEvent(Object source)
  {
    super(source);
  }

}
