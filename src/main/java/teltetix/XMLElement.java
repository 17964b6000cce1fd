/*
 * Wraps a core XmlNode and exposes its name, namespace, prefix and text. clone copies the node,
 * and getInner gives XMLElementList access to it.
 */
package teltetix;

import QuabeTix.XmlNode;

public class XMLElement implements Cloneable{

  private XmlNode component = null;
  
  public XMLElement() {
    component = new XmlNode();
  }
  
  XMLElement(XmlNode component) {
    this.component = component;
  }
  
  XmlNode getInner() {
    return component;
  }
  
  public String getName() {
    return component.getName();
  }
  
  public String getNamespace() {
    return component.getNamespace();
  }
  
  public String getPrefix() {
    return component.getPrefix();
  }
  
  /**
   * The element text is read from the core node's getText.
   */
  public String getXText() {
    return component.getText();
  }
  
  public Object clone() throws CloneNotSupportedException {
    return new XMLElement((XmlNode) component.clone());
  }
  
}
