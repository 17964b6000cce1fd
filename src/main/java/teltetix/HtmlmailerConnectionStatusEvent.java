package teltetix;

import java.util.EventObject;

/**
 * Carries the fields of a connection state change; they are filled in by Htmlmailer before
 * dispatch.
 */
public class HtmlmailerConnectionStatusEvent extends EventObject {

  /**
   * Identifies the connection event that has occurred.
   */
  public String connectionEvent = null;

  /**
   * The status code accompanying the connection event.
   */
  public int statusCode = 0;

  /**
   * The description accompanying the connection event.
   */
  public String description = null;

  HtmlmailerConnectionStatusEvent(Object source) {
    super(source);
  }

}
