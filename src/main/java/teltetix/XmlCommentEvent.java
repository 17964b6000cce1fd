/*
 * Comment text passed from Xml.fireComment to the listener's comment handler.
 */
package teltetix;

import java.util.EventObject;

public class XmlCommentEvent
    extends EventObject {

  public String text = null;

  XmlCommentEvent(Object clazz) {
    super(clazz);
  } 

}
