package teltetix;

import java.util.EventObject;

/*
 * SoapRedirectEvent to the caller
 */

public class SoapRedirectEvent extends EventObject {
  /** A fully qualified URL of the document to be redirected to. */
  public String location = null;

  /** Indicates whether to redirect to the new location. */
  public boolean accept = false;

  /**
   * Package-private; accept can be changed by the handler to decide on the redirect.
   */
  SoapRedirectEvent(Object source) {
    super(source);
  }
}
