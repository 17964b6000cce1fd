/*
 * Carries the prefix whose mapping ends, from Xml.fireEndPrefixMapping to the listener.
 */
package teltetix;

import java.util.EventObject;

public class XmlEndPrefixMappingEvent
    extends EventObject {

  public String prefix = null;

  XmlEndPrefixMappingEvent(Object clazz) {
    super(clazz);
  } 

}
