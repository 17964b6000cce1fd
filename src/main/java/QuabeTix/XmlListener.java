package QuabeTix;

/**
 * Callbacks a caller implements to receive XML parse events.
 */
public interface XmlListener
{

  public void onComment(String content);
  public void onCData(String content);
  public void onProcessingInstruction(String data);
  public void onDoctype(String content);
  public void onText(String text);
  
  public void onEntityEnd(String name);
  
  
  public void onError(int errorCode, String errorMessage);
  
  /**
   * hasAttributes tells whether onAttribute calls for this element are to follow.
   */
  public void onStartElement(String name, String namespaceURI, String prefix, boolean hasAttributes);
  
  public void onNamespace(String namespaceURI, String prefix);
  
  public void onEntity(String name, String[] data);
  
  public void onEndElement(String name, String namespaceURI, String prefix, boolean hasAttributes);
  
  public void onAttribute(String name, String value);
  
  
  

}
