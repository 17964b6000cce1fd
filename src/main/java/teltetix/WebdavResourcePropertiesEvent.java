/*
 * Pairs a resource URI with its properties, held as one string, for event listeners.
 */
package teltetix;

public class WebdavResourcePropertiesEvent extends java.util.EventObject {
  public String resourceURI;
  public String resourceProperties;
  
  
  WebdavResourcePropertiesEvent(Object source) {
    super(source);
    
    resourceURI = null;
    resourceProperties = null;
  }

}
