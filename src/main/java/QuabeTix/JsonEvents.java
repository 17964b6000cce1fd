package QuabeTix;

/**
 * Events a JsonWriter2 raises to its owner while it parses and writes JSON.
 */
public interface JsonEvents
{
  public void fireCharacters(String text);

  public void fireEndDocument();

  public void fireEndElement(String element);

  public void fireError(int errorCode, String description);

  public void fireIgnorableWhitespace(String text);

  public void fireJSON(String text);

  public void fireStartDocument();

  public void fireStartElement(String element);
}
