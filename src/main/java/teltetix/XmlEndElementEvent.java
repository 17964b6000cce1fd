/*
 * End-element data filled by Xml.fireEndElement: namespace, element, qualified name and
 * empty-element flag.
 */
package teltetix;

import java.util.EventObject;

public class XmlEndElementEvent
    extends EventObject {

  public String namespace = null;
  public String element = null;
  public String QName = null;
  public boolean isEmpty = false;

  XmlEndElementEvent(Object clazz) {
    super(clazz);
  } 

}
