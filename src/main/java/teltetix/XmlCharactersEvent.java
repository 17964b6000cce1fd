/*
 * Character data passed from Xml.fireCharacters to the listener's characters handler.
 */
package teltetix;

import java.util.EventObject;

public class XmlCharactersEvent
    extends EventObject {

  public String text = null;

  XmlCharactersEvent(Object clazz) {
    super(clazz);
  } 

}
