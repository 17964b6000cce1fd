/*
 * Progress event from Mime; Mime fills percentDone after construction.
 */
package teltetix;

import java.util.EventObject;

public class MimeProgressEvent extends EventObject {

  public int percentDone;

  MimeProgressEvent(Object source) {
    super(source);
    percentDone = 0;
  }


}
