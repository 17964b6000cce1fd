package teltetix;

import java.util.EventObject;

/**
 * Event object carrying one field name and value, both null until set.
 */
public class RssHeaderEvent extends EventObject
{
  public String field = null;

  public String value = null;

  RssHeaderEvent(Object source)
  {
    super(source);
  }
}
