/*
 * Entity event whose value a handler may replace; Xml.fireEvalEntity copies it back.
 */
package teltetix;

import java.util.EventObject;

public class XmlEvalEntityEvent
    extends EventObject {

  public String entity = null;
  public String value = null;

  XmlEvalEntityEvent(Object clazz) {
    super(clazz);
  } 

}
