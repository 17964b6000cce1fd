/*
 * Processing-instruction text from Xml.firePI to the listener's PI handler.
 */
package teltetix;

import java.util.EventObject;

public class XmlPIEvent
    extends EventObject {

  public String text = null;

  XmlPIEvent(Object clazz) {
    super(clazz);
  } 

}
