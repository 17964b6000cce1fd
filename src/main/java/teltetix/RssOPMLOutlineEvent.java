package teltetix;

import java.util.EventObject;

/**
 * Event object for one outline entry: an integer level, several string attributes, and an
 * otherAttrs string for anything else.
 */
public class RssOPMLOutlineEvent extends EventObject
{
  public int level = 0;

  public String text = null;

  public String typeName = null;

  public String title = null;

  public String URL = null;

  public String XMLURL = null;

  public String HTMLURL = null;

  public String created = null;

  public String description = null;

  public String otherAttrs = null;

  RssOPMLOutlineEvent(Object source)
  {
    super(source);
  }
}
