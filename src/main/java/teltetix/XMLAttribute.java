/*
 * Wraps a core XmlAttribute and reads its local name, namespace, prefix and value through to it.
 * The package-private constructor and getInner let XMLAttributeList convert between wrapper and
 * core forms, and clone copies the wrapped attribute.
 */
package teltetix;

import QuabeTix.XmlAttribute;

public class XMLAttribute implements Cloneable{

  private XmlAttribute component = null;
  
  public XMLAttribute() {
    component = new XmlAttribute();
  }
  
  XMLAttribute(XmlAttribute component) {
    this.component = component;
  }
  
  XmlAttribute getInner() {
    return component;
  }
  
  public String getName() {
    return component.getLocalName();
  }
  
  public String getNamespace() {
    return component.getNamespace();
  }
  
  public String getPrefix() {
    return component.getPrefix();
  }
  
  public String getValue() {
    return component.getValue();
  }
  
  public Object clone() throws CloneNotSupportedException {
    return new XMLAttribute((XmlAttribute) component.clone());
  }
  
}
