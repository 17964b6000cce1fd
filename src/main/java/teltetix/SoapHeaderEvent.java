package teltetix;

import java.util.EventObject;

/*
 * SoapHeaderEvent to the caller
 */

public class SoapHeaderEvent extends EventObject {
  /** Holds the field name. */
  public String field = null;

  /** Holds the field value. */
  public String value = null;

  /**
   * Package-private; one event per header line, with field and value set after construction.
   */
  SoapHeaderEvent(Object source) {
    super(source);
  }
}
