package teltetix;

import java.util.EventObject;

/**
 * Event object with an integer log level, a message and a log type string.
 */
public class RssLogEvent extends EventObject
{
  public int logLevel = 0;

  public String message = null;

  public String logType = null;

  RssLogEvent(Object source)
  {
    super(source);
  }
}
