package teltetix;

import java.util.EventObject;

/**
 * SyslogConnectedEvent is fired when a connection with another host is established or an error strikes during that attempt.
 *
 */
public class SyslogConnectedEvent extends EventObject {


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
   * The status code of the connection attempt.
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
   * Creates a new SyslogConnectedEvent event.
   *
   * @param source Source of the event.
   */
  SyslogConnectedEvent(Object source) {
      // The source is the Syslog component that raised the event.
      super(source);
  }


}
