/*
 * Meta text passed from Xml.fireMeta to the listener's meta handler.
 */
package teltetix;

import java.util.EventObject;

public class XmlMetaEvent
    extends EventObject {

  public String text = null;

  XmlMetaEvent(Object clazz) {
    super(clazz);
  } 

}
