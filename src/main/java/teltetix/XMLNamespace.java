/*
 * Wraps a core XmlNamespace that pairs a prefix with a URI. Getters read through to it, clone
 * copies it, and getInner hands it to callers in the package.
 */
package teltetix;

import QuabeTix.ProtocolException;
import QuabeTix.XmlNamespace;

public class XMLNamespace implements Cloneable{

  private XmlNamespace component = null;
  
  public XMLNamespace() {
    component = new XmlNamespace();
  }
  
  XMLNamespace(XmlNamespace component) {
    this.component = component;
  }
  
  /**
   * Builds the core object directly from prefix and URI, so these values do not pass through the
   * setters or their exception wrapping.
   */
  public XMLNamespace(String prefix, String URI) {
    component = new XmlNamespace(prefix, URI);
  }
  
  XmlNamespace getInner() {
    return component;
  }
  
  public String getPrefix() {
    return component.getPrefix();
  }
  
  /**
   * Both setters turn a core ProtocolException into TelteTixException.
   */
  public void setPrefix(String prefix) throws TelteTixException {
    try {
      component.setPrefix(prefix);
    } catch (ProtocolException ex) {
      throw new TelteTixException(ex);
    }
  }
  
  /**
   * The core names this property Uri, while the wrapper exposes it as URI.
   */
  public String getURI() {
    return component.getUri();
  }
  
  public void setURI(String URI) throws TelteTixException {
    try {
      component.setUri(URI);
    } catch (ProtocolException ex) {
      throw new TelteTixException(ex);
    }
  }
  
  public Object clone() throws CloneNotSupportedException {
    return new XMLNamespace((XmlNamespace) component.clone());
  }
  
}
