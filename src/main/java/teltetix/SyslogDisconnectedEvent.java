package teltetix;

import java.util.EventObject;

/**
 * SyslogDisconnectedEvent is fired when a connection to the remote host ends.
 *
 */
public class SyslogDisconnectedEvent extends EventObject {


  /**
   * The IP address of the remote host.
   * 
   */
  public String remoteAddress = null;

  /**
   * The port in the remote host used for the connection.
   * 
   */
  public int remotePort = 0;

  /**
   * The status code of the disconnection.
   * 
   */
  public int statusCode = 0;

  /**
   * A text description of <i>StatusCode</i>.
   * 
   */
  public String description = null;


  /**
   *
   * Creates a new SyslogDisconnectedEvent event.
   *
   * @param source Source of the event.
   */
  SyslogDisconnectedEvent(Object source) {
      // Package-private, so only the component creates these events, setting fields after
      // construction.
      super(source);
  }


}
