package teltetix;

/**
 * Log event carrying a level, a message and a log type, all filled in by the firing code.
 */
public class OauthLogEvent extends java.util.EventObject {
  public int logLevel;

  public String message;

  public String logType;

  OauthLogEvent( Object source )
  {
    super( source );
    logLevel = 0;
    message = null;
    // Null until the firing code fills it in.
    logType = null;
  }

}
