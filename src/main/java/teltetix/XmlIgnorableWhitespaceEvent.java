/*
 * Ignorable whitespace text from Xml.fireIgnorableWhitespace for the listener.
 */
package teltetix;

import java.util.EventObject;

public class XmlIgnorableWhitespaceEvent
    extends EventObject {

  public String text = null;

  XmlIgnorableWhitespaceEvent(Object clazz) {
    super(clazz);
  } 

}
