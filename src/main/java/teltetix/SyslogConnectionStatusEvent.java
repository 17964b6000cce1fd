package teltetix;

import java.util.EventObject;

/**
 * SyslogConnectionStatusEvent fires when the connection status changes.
 *
 */
public class SyslogConnectionStatusEvent extends EventObject {


  /**
   * The connection status event.
   * 
   */
  public String connectionEvent = null;

  /**
   * The status code.
   * 
   */
  public int statusCode = 0;

  /**
   * Description corresponding to the status code.
   * 
   */
  public String description = null;


  /**
   *
   * Creates a new SyslogConnectionStatusEvent event.
   *
   * @param source Source of the event.
   */
  SyslogConnectionStatusEvent(Object source) {
      // The source is the Syslog component; the fields are filled in after construction.
      super(source);
  }


}
