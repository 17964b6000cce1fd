/*
 * Event carrying the direction and text that Htmlmailer.firePITrail passes to listeners.
 */
package teltetix;

import java.util.EventObject;

public class HtmlmailerPITrailEvent extends EventObject {

  public int direction = 0;

  public String message = null;

  HtmlmailerPITrailEvent(Object source) {
    super(source);
  }

}
