package teltetix;

import java.util.EventObject;

/**
 * Shows the progress of the secure connection.
 *
 */
public class SyslogSSLStatusEvent extends EventObject {


  /**
   * The remote host name or IP address.
   * 
   */
  public String remoteAddress = null;

  /**
   * The port for the connection.
   * 
   */
  public int remotePort = 0;

  /**
   * Status message indicating details of the current step.
   * 
   */
  public String message = null;


  /**
   *
   * Creates a new SyslogSSLStatusEvent event.
   *
   * @param source Source of the event.
   */
  SyslogSSLStatusEvent(Object source) {
      // The source is the Syslog component; the remote address, port and message are set after
      // construction.
      super(source);
  }


}
