package teltetix;

import java.util.EventObject;

/**
 * Carries an error code and text; handler failures use code -1.
 */
public class HtmlmailerErrorEvent extends EventObject {

  /**
   * The error code.
   */
  public int errorCode = 0;

  /**
   * The error description.
   */
  public String description = null;

  HtmlmailerErrorEvent(Object source) {
    super(source);
  }

}
