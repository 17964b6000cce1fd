package teltetix;

import java.util.EventObject;

/**
 * Event object carrying one field and value pair, both null until set.
 */
public class RssOPMLHeaderEvent extends EventObject
{
  public String field = null;

  public String value = null;

  RssOPMLHeaderEvent(Object source)
  {
    super(source);
  }
}
