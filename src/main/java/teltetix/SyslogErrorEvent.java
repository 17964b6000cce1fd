package teltetix;

import java.util.EventObject;

/**
 * SyslogErrorEvent carries information about an error in the component.
 */
public class SyslogErrorEvent extends EventObject {


  /**
   * The error code.
   */
  public int errorCode = 0;

  /**
   * A text description of the error.
   */
  public String description = null;


  /**
   *
   * Creates a new SyslogErrorEvent event.
   *
   * @param source Source of the event.
   */
  SyslogErrorEvent(Object source) {
      // Used both for engine errors and for exceptions thrown by other handlers, which carry code
      // -1.
      super(source);
  }


}
