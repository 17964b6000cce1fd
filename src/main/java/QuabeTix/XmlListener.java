/*
 * Declares void callbacks for XML content: elements with name, namespace URI, prefix and an
 * attributes flag, character data, ignorable whitespace, comments, processing instructions, prefix
 * mappings, entities and errors, each of which an implementing class receives.
 */
package QuabeTix;

public interface XmlListener
{

  public void onComment(String content);
  public void onSpecialSection(String sectionId, String content);
  public void onPI(String data);
  public void onMeta(String content);
  public void onCharacters(String text);
  
  public void onEndPrefixMapping(String prefix);
  
  
  public void onError(int errorCode, String errorMessage);
  
  public void onStartElement(String name, String namespaceURI, String prefix, boolean hasAttributes);
  
  public void onStartPrefixMapping(String prefix, String namespaceURI);
  
  public void onEvalEntity(String name, String[] data);
  
  public void onEndElement(String name, String namespaceURI, String prefix, boolean hasAttributes);
  
  public void onIgnorableWhitespace(String text);
  
  
  

}
