package teltetix;

import java.util.EventObject;

/*
 * SmtpSSLStatusEvent to the caller
 */

public class SmtpSSLStatusEvent extends EventObject {
  /** Holds the SSL info message received by the component. */
  public String message = null;

  /**
   * Package-private; message is assigned after construction.
   */
  SmtpSSLStatusEvent(Object source) {
    super(source);
  }
}
