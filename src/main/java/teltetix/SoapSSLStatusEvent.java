package teltetix;

import java.util.EventObject;

/*
 * SoapSSLStatusEvent to the caller
 */

public class SoapSSLStatusEvent extends EventObject {
  /** Holds the SSL info message received by the component. */
  public String message = null;

  /**
   * Package-private; message is set after construction.
   */
  SoapSSLStatusEvent(Object source) {
    super(source);
  }
}
