/*
 * Empty implementations of the JsonEventListener callbacks. Extending this class lets a handler
 * pick the few events it cares about while the rest fall through to these no-ops.
 */
package teltetix;

public class DefaultJsonEventListener 
implements JsonEventListener	{

	public void JSON(JsonJSONEvent e){}

	public void characters(JsonCharactersEvent e){}

	public void endDocument(JsonEndDocumentEvent e){}

	public void endElement(JsonEndElementEvent e){}

	/**
	 * An override is needed to see errors at all; this default ignores them.
	 */
	public void error(JsonErrorEvent e){}

	public void ignorableWhitespace(JsonIgnorableWhitespaceEvent e){}

	public void startDocument(JsonStartDocumentEvent e){}

	public void startElement(JsonStartElementEvent e){}

}
