package teltetix;

import java.util.EventObject;

/**
 * SyslogPacketInEvent is fired when a message indicating a log entry is received.
 *
 */
public class SyslogPacketInEvent extends EventObject {


  /**
   * Code of the facility where the log entry originated.
   * 
   */
  public int facilityCode = 0;

  /**
   * The facility where the log entry originated.
   * 
   */
  public String facility = null;

  /**
   * A value indicating the severity of the log entry (see Severity below).
   * 
   */
  public int severityCode = 0;

  /**
   * The severity of the log entry.
   * 
   */
  public String severity = null;

  /**
   * The date and time at which the original log entry was created.
   * 
   */
  public String timestamp = null;

  /**
   * The hostname or IP address of the system where the log entry originated.
   * 
   */
  public String hostname = null;

  /**
   * Text of the log entry.
   * 
   */
  public String message = null;

  /**
   * Indicates whether the log entry conforms to the syslog protocol.
   * 
   */
  public boolean conforms = false;

  /**
   * The entire content of the <i>Packet</i>.
   * 
   */
  public byte[] packet = null;

  /**
   * The IP address of the system where the log entry originated.
   * 
   */
  public String sourceAddress = null;

  /**
   * The port of the system where the log entry originated.
   * 
   */
  public int sourcePort = 0;


  /**
   *
   * Creates a new SyslogPacketInEvent event.
   *
   * @param source Source of the event.
   */
  SyslogPacketInEvent(Object source) {
      // Fields are assigned by the component after construction; packet holds the raw bytes
      // alongside the parsed fields.
      super(source);
  }


}
