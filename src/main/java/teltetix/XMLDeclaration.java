/*
 * Wraps a core XmlOptions that holds the version, encoding and standalone flag of an XML
 * declaration. Getters read through to the wrapped object and setters pass values on to it. clone
 * copies the wrapped object, and getInner lets XMLDeclarationList reach it.
 */
package teltetix;

import QuabeTix.ProtocolException;
import QuabeTix.XmlOptions;

public class XMLDeclaration implements Cloneable{

  private XmlOptions component = null;
  
  public XMLDeclaration() {
    component = new XmlOptions();
  }
  
  XMLDeclaration(XmlOptions component) {
    this.component = component;
  }
  
  /**
   * Builds the core object directly from all three values, so they are not passed through the
   * setters or their exception wrapping.
   */
  public XMLDeclaration(String version, String encoding, boolean standalone) {
    this.component = new XmlOptions(version, encoding, standalone);
  }
  
  XmlOptions getInner() {
    return component;
  }
  
  public String getEncoding() {
    return component.getEncoding();
  }
  
  /**
   * The setters turn a core ProtocolException into TelteTixException.
   */
  public void setEncoding( String encoding ) throws TelteTixException {
    try {
      component.setEncoding(encoding);
    } catch (ProtocolException ex) {
      throw new TelteTixException(ex);
    }
  }
  
  /**
   * The core exposes this flag as isStandalone, while the wrapper names it getStandalone.
   */
  public boolean getStandalone() {
    return component.isStandalone();
  }
  
  public void setStandalone( boolean standalone ) throws TelteTixException {
    try {
      component.setStandalone(standalone);
    } catch (ProtocolException ex) {
      throw new TelteTixException(ex);
    }
  }
  
  public String getVersion() {
    return component.getVersion();
  }
  
  public void setVersion( String version ) throws TelteTixException {
    try {
      component.setVersion(version);
    } catch (ProtocolException ex) {
      throw new TelteTixException(ex);
    }
  }
  
  /**
   * The copy wraps a clone of the core options, so changing it leaves this declaration unchanged.
   */
  public Object clone() throws CloneNotSupportedException {
    return new XMLDeclaration((XmlOptions) component.clone());
  }
  
}
